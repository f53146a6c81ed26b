/*
 * Callbacks through which SwipeCardTask reports the start and outcome of card reading and PIN
 * entry.
 */
package com.valvitix.pos.bundle.swiper;

public interface MfSwipeListener {
		
		public void onSwipeResult (boolean isOk, int resultCode, int errorCode, Object obj);
		
		public void onPinStart ();
		
		public void onCardStart ();
		
		
		public void onInfoStart ();
		
		public void onPinResult (boolean isOk, int errorCode, Object obj);
}
