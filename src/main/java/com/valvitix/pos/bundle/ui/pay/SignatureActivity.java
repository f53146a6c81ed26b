/*
 * Captures a signature on a full-screen pad and, once it is saved, passes it on as PNG bytes. The
 * save and clear buttons are enabled or disabled by the pad's signed and cleared events. Saving
 * also writes a JPEG copy on a white background into app storage and broadcasts that file to the
 * media scanner. Depending on the session token's prefix, the PNG is either returned to the caller
 * as a result or added to the original extras and sent on to GWResultFramentActy. Back sends "1"
 * to a connected reader helper and message 3 to PasswordInputFragment, then closes the screen.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignatureActivity extends Activity {

	private SignaturePad signaturePad;
	private Button clearButton;
	private Button saveButton;
	/**
	 * Guards against a second save caused by repeated taps on the save button.
	 */
	private boolean signed=false;
	private Bundle extras;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are set before super.onCreate and setContentView,
		// since requestWindowFeature must come before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				WindowManager.LayoutParams.FLAG_FULLSCREEN);    
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_page_signature_fragment);
		extras = this.getIntent().getExtras();
		
		signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		// The listener is set before the buttons are looked up; it reads the button fields only
		// when the pad fires an event, and by then onCreate has assigned them.
		signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				saveButton.setEnabled(true);
				clearButton.setEnabled(true);
			}

			@Override
			public void onCleared() {
				saveButton.setEnabled(false);
				clearButton.setEnabled(false);
			}
		});

		clearButton = (Button) findViewById(R.id.clear_button);
		saveButton = (Button) findViewById(R.id.save_button);

		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signaturePad.clear();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// signed is set before saving and reset only if the image cannot be saved.
				if (signed) return;
				signed = true;
				Bitmap signatureBitmap = signaturePad.getBitmap();
				ByteArrayOutputStream signatureBitmapArray = new ByteArrayOutputStream();
				// The PNG bytes passed on come from the raw pad bitmap; the file saved below is a
				// separate JPEG copy.
				signatureBitmap.compress(CompressFormat.PNG, 100, signatureBitmapArray);
				
				if (saveSignatureImage(signatureBitmap)) {
					saveButton.setEnabled(true);
					clearButton.setEnabled(true);

					String session = ((MyApplication)getApplication()).getSessionToken();
					
					// The session token must be non-null. A SMIT reader's ("041", which starts
					// this screen without asking for a result) forwards to the result screen; any
					// other returns the signature to the caller.
					if(!session.startsWith("041")) {
						
						Intent intent = new Intent();
						intent.putExtra("signature", signatureBitmapArray.toByteArray());
						setResult(RESULT_OK, intent);
						finish();
						
					}else {
						
						Intent intent = new Intent(SignatureActivity.this,
								GWResultFramentActy.class);
						// Adds the signature to the extras this screen was started with, so the
						// result screen receives all of them.
						extras.putByteArray("signature", signatureBitmapArray.toByteArray());
						intent.putExtras(extras);
						startActivity(intent);
						finish();
					}
				} else {
					signed = false;
				}
			}
		});

	}

	/**
	 * Returns false only on an IOException. Each file name uses the current time in milliseconds.
	 * The pad image is drawn over opaque white because JPEG has no alpha channel, so transparent
	 * areas come out white.
	 */
	public final boolean saveSignatureImage(Bitmap signatureBitmap) {
		boolean res = true;
		try {
			File dir = this.getFilesDir();
			File file = new File(dir.getAbsoluteFile(), String.format("Signature_%d.jpg", System.currentTimeMillis()));
			Bitmap bitmap = Bitmap.createBitmap(signatureBitmap.getWidth(), signatureBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xffffffff);
			canvas.drawBitmap(signatureBitmap, 0, 0, null);

			OutputStream os = new FileOutputStream(file);
			
			bitmap.compress(CompressFormat.JPEG, 80, os);
			os.close();

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);

		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	
	//按返回时候调，按Home就不调。    
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		// Only the first back event is handled here; repeated events and other keys fall through
		// to the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0){ 

			if(HomePageActivity.cyHelper != null 
					&& HomePageActivity.cyHelper.isDeviceConnected()) {
				// The connected helper is told before the screen closes; this step is skipped when
				// no helper exists or none is connected.
				HomePageActivity.cyHelper.sendBankData("1");
			}
			if(PasswordInputFragment.handler2 != null) {

				try {
					Message  messg = new Message();
					messg.what = 3;
					// Any exception from posting is ignored, so the screen still closes.
					PasswordInputFragment.handler2.sendMessage(messg);
				} catch (Exception e) {
				} 
			}
			finish();
			// Returning true stops the default back handling, since finish has already been
			// called.
			return true;
		}
		return super.onKeyDown(keyCode, event);  
	}
	
}
