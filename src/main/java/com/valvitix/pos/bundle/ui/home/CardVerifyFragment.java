/*
 * Drives a two-step card verification screen. In step one the button starts a reader, chosen from
 * the serial prefix held as the session token. When no serial is held it first fetches the
 * merchant list, and that response either stores a serial and takes the same branches or sends the
 * user to pick a device. Reader code reports back through the static uiHandler: message 0 records
 * the read card and switches to step two. In step two the button asks for the card type, and a
 * successful answer backs out and opens HomePageActivity's record fragment with the card details.
 */
package com.valvitix.pos.bundle.ui.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindCardTypeRequest;
import com.valvitix.pos.bundle.net.request.FindCardTypeRequest.Info;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest;
import com.valvitix.pos.bundle.net.request.GetMerchantsRequest.MerchantInfo;
import com.valvitix.pos.bundle.net.request.NameListRequest.NameListEntry;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog.OnSweetClickListener;
import com.valvitix.pos.bundle.utils.BleCardReader;
import com.valvitix.pos.bundle.utils.MainBBposUtils;

import java.util.List;

public final class CardVerifyFragment extends BaseFragment {
    private View rootView;
    Button actionButton;
    ImageView iconView;
    /**
     * Starts at 1 and becomes 2 only through handler message 0. onCreateView picks the title, icon
     * and button text from it, so a view rebuilt on the same instance keeps the step-two look.
     */
    int step = 1;
    /**
     * Static and replaced on every onCreateView, so senders elsewhere reach whichever instance
     * built its view last.
     */
    public static Handler uiHandler;
    /**
     * Set only by handler message 0. Both the step-two click and the card-type success read it, so
     * step two depends on that message having carried a NameListEntry.
     */
    NameListEntry cardInfo;
    /**
     * Static and shown from elsewhere. Handler cases 2 and 3 close it, whatever text they then
     * show.
     */
    public static Dialog loadingDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_card_verift, container,
                false);
        initTitleBar(rootView);
        iconView = (ImageView)rootView.findViewById(R.id.card_verify_icon);
        actionButton = (Button)rootView.findViewById(R.id.card_verify_btn);
        actionButton.setOnClickListener(this);
        if (step == 1) {
            titleText.setText(getString(R.string.card_verify_title));
            iconView.setImageResource(R.drawable.card_verify_icon);
        } else {
            titleText.setText(getString(R.string.card_verify_title_two));
            iconView.setImageResource(R.drawable.card_verify_icon_02);
            actionButton.setText("填写卡信息");
        }
        
        // A Handler built without a Looper binds to the thread running onCreateView, the main
        // thread, so handleMessage may change the views directly.
        uiHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // A card was read: the screen switches to step two and keeps the entry for the
                // card-type request.
                case 0:
                    step = 2;
                    titleText.setText(getString(R.string.card_verify_title_two));
                    iconView.setImageResource(R.drawable.card_verify_icon_02);
                    actionButton.setText("填写卡信息");
                    cardInfo = (NameListEntry)msg.obj;
                    break;
                case 1:
                    // Backs out of this fragment first, then tells HomeMessenger.handler with what
                    // 0.
                    getActivity().onBackPressed();
                    Message msgs = new Message();
                    msgs.what = 0;
                    HomeMessenger.handler.sendMessage(msgs);
                    break;
                case 2:
                	// Any exception from dismissing is swallowed, so the alert below still runs.
                	try {
						if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
					} catch (Exception e) {
					}
                    String luhn = (String)msg.obj;
                    // A null or empty obj only closes the loading dialog. Any other text shows the
                    // already-verified alert, whose confirm button also backs out of the fragment.
                    if(luhn != null && !"".equals(luhn)){
                        final SweetAlertDialog alert = new SweetAlertDialog(
                                getActivity());
                        alert.setTitleText(getString(R.string.app_name));
                        alert.setContentText("该卡已认证",1);
                        alert.show();
                        alert.setConfirmClickListener(new OnSweetClickListener() {

                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                alert.dismiss();
                                getActivity().onBackPressed();

                            }
                        }, "1");
                    }
                    break;
                case 3:
                	try {
						if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
					} catch (Exception e) {
					}
                    String err = (String)msg.obj;
                    // Shows the error text carried in obj. Unlike case 2, confirming only closes
                    // the alert and leaves the screen open.
                    if(err != null && !"".equals(err)){
                        final SweetAlertDialog alert = new SweetAlertDialog(
                                getActivity());
                        alert.setTitleText(getString(R.string.app_name));
                        alert.setContentText(err,1);
                        alert.show();
                        alert.setConfirmClickListener(new OnSweetClickListener() {

                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                alert.dismiss();

                            }
                        }, "1");
                    }
                    break;
                default:
                    break;
                }
                // Every message, known or not, is also passed to the base Handler.
                super.handleMessage(msg);
            }
        };
        return rootView;
    }

    @Override
    public final void onClick(View v) {
        if (actionButton == v) {
            if (step == 1) {
                // no usable device serial yet: request the merchant list first
                if (app.getSessionToken() == null || "".equals(app.getSessionToken()) || app.getSessionToken().length() <= 9) {
                    // The response comes back in onSuccess, which repeats the reader branches
                    // below once a serial is stored.
                    GetMerchantsRequest request = new GetMerchantsRequest(getActivity(),
                            app.getPan(), app.getOrderNumber());
                    asyncTask = new NetAsyncTask(getActivity(), request, this, true,
                            "", getString(R.string.waiting));
                    asyncTask.startTask();
                } else {
                	// Needs at least 14 characters because the first 14 go to startPayByName.
                	// Token "20112345678901" has length 14 and is passed whole.
                	if (app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
                		try{
                			//start bbpos sdk to Process Btn Click
    						if (!MainBBposUtils.devicePlugged) {
    							PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 14).toString(), "BBPOS_VERIFY", "", "");
    						}else {
    							MainBBposUtils.equipmentTerminalNo = app.getSessionToken();
    							HomePageActivity.bbposHelper.setTransactionState(4, 4);
    							MainBBposUtils.mContext = getActivity();
    							HomePageActivity.bbposHelper.setRequestDeviceInfo(true);
    						}
    					}catch (Exception e) {
    					}
                	} else if (app.getSessionToken().length() > 11 && "041".equals(app.getSessionToken().subSequence(0, 3))) {
                		try {
                			if (!HomePageActivity.cyHelper.smit.isConnected()) {
                        		PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 12).toString(), "SMIT_VERIFY", "", "");
                        	} else{
                        		// Pay type -1 and the inquiry screen come first. Then a
                        		// transaction of amount 0.0, parsed from "0", starts with mode 2.
                        		app.setPayType(-1);
                        		PayActivity.startPayWithInquiry(getActivity(), "", "", "", "查余");
        						String strPrice = new String("0");	
        						Double price = new Double(strPrice).doubleValue();
        						HomePageActivity.cyHelper.startTransaction(price, 2, "");
                        	}
                		} catch (Exception e) {
           		 		}
                	} else if (app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2))) {
                		try{
                			if (!BleCardReader.bleController.isConnected()) {
								PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 10).toString(), "AC_VERIFY", "", "");
							} else {
	                			app.setPayType(-1);
								PayActivity.startPayWithInquiry(getActivity(), "", "", "", "查余");
						        // The loop body runs exactly once: cnt goes from 0 to 1. So the
						        // thread waits 500 ms, then starts transaction "21" off the main
						        // thread, after the inquiry screen was requested.
						        new Thread() {
						            boolean running = true;

									@Override
									public void run() {
										int cnt = 0;
										while (cnt <= 0) {
			        						if (running) {
			        			        		try {
			        							Thread.sleep(500);
			        						} catch (InterruptedException e) {
			        							e.printStackTrace();
			        						}
			        			    		HomePageActivity.acHelper.startTransaction("", "21", "");
			        			    		cnt++;
			        			        }
			        					}
			        					running = false;
			        				}
									
								}.start();
							}
		                } catch (Exception ex) {
		                }
                	} else {
                		// A serial of sufficient length with none of the three prefixes lands
                		// here.
                		startActivity(new Intent(getActivity(),
											ChooseDeviceFragment.class));

                	}
                }
            } else if (step == 2) {
                // Sends the entry read in step one. The answer is handled in onSuccess.
                FindCardTypeRequest request = new FindCardTypeRequest(
                        getActivity(), cardInfo);
                asyncTask = new NetAsyncTask(getActivity(), request, this, true,
                        "", getString(R.string.waiting));
                asyncTask.startTask();
            }
        }
        // Runs for every clicked view, including after the button's own handling.
        super.onClick(v);
    }

    @Override
    public final void onSuccess(BaseRequest request) {
        // The base handler runs before the response is examined.
        super.onSuccess(request);
        if (request.isSuccess()) {
            if (request instanceof GetMerchantsRequest) {
                List<MerchantInfo> merchants = ((GetMerchantsRequest) request).getMerchants();
                boolean isExist = false;
                // Merchants are scanned in list order, and entries with a null or empty posSn are
                // skipped. The first non-empty serial decides.
                for (int i = 0; i < merchants.size(); i++) {
                    if (merchants.get(i).posSn == null || "".equals(merchants.get(i).posSn)) {
                        continue;
                    } else {
                    	// Acceptance needs only more than 9 characters for all three prefixes,
                    	// while the branches below ask for more. So a 12-character "201" serial is
                    	// stored here, fails the 201 test, matches no other prefix, and ends at
                    	// ChooseDeviceFragment.
                    	if (merchants.get(i).posSn.length() > 9 && ("201".equals(merchants.get(i).posSn.subSequence(0, 3)) || "041".equals(merchants.get(i).posSn.subSequence(0, 3)) 
                    			|| "AC".equals(merchants.get(i).posSn.subSequence(0, 2)))) {
							// Stores the serial, the merchant name as terminal id and the customer
							// number as order number, then sends what 10 to
							// HomePageActivity.uiHandler.
							app.setSessionToken(merchants.get(i).posSn);
							app.setTerminalId(merchants.get(i).merchantName);
							app.setOrderNumber(merchants.get(i).customerNo);
							
							Message msg = new Message();
                            msg.what = 10;
                            HomePageActivity.uiHandler.sendMessage(msg);
							isExist = true;
							break;
                    	}
                        // A first serial with an unknown prefix still ends the search and is not
                        // stored. The branches below then read whatever serial the app already
                        // held; with none, the user picks a device.
                        isExist = true;
                        break;
                    }
                }
                // The branches repeat onClick's step one, including the length limits and the
                // prefix order.
                if (isExist && app.getSessionToken() != null) {
                	if (app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
                		try{
                			//start bbpos sdk to Process Btn Click
    						if (!MainBBposUtils.devicePlugged) {
    							PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 14).toString(), "BBPOS_VERIFY", "", "");
    						}else {
    							MainBBposUtils.equipmentTerminalNo = app.getSessionToken();
    							HomePageActivity.bbposHelper.setTransactionState(4, 4);
    							MainBBposUtils.mContext = getActivity();
    							HomePageActivity.bbposHelper.setRequestDeviceInfo(true);
    						}
    					}catch (Exception e) {
    					}
                	} else if (app.getSessionToken().length() > 11 && "041".equals(app.getSessionToken().subSequence(0, 3))) {
                		//start sdk for 041
                		try {
                			// Same as in onClick: not connected opens the pay screen with the
                			// first 12 characters; connected starts the amount-0 inquiry.
                			if (!HomePageActivity.cyHelper.smit.isConnected()) {
                        		PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 12).toString(), "SMIT_VERIFY", "", "");
                        	} else{
                        		app.setPayType(-1);
                        		PayActivity.startPayWithInquiry(getActivity(), "", "", "", "查余");
        						String strPrice = new String("0");	
        						Double price = new Double(strPrice).doubleValue();
        						HomePageActivity.cyHelper.startTransaction(price, 2, "");
                        	}
                		}catch (Exception e) {
           		 		}	
                	} else if (app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2))) {
                		try{
                			if (!BleCardReader.bleController.isConnected()) {
								// Same as in onClick: passes the first 10 characters, or runs the
								// one-pass delayed transaction thread.
								PayActivity.startPayByName(getActivity(), app.getSessionToken().subSequence(0, 10).toString(), "AC_VERIFY", "", "");
							} else {
	                			app.setPayType(-1);
								PayActivity.startPayWithInquiry(getActivity(), "", "", "", "查余");
						        new Thread() {
						            boolean running = true;

									@Override
									public void run() {
										int cnt = 0;
										while (cnt <= 0) {
			        						if (running) {
			        			        		try {
			        							Thread.sleep(500);
			        						} catch (InterruptedException e) {
			        							e.printStackTrace();
			        						}
			        			    		HomePageActivity.acHelper.startTransaction("", "21", "");
			        			    		cnt++;
			        			        }
			        					}
			        					running = false;
			        				}
									
								}.start();
							}
		                } catch (Exception ex) {
		                }
                	} else {
                		startActivity(new Intent(getActivity(),
											ChooseDeviceFragment.class));
                	}
                } else {
					// No merchant has any serial, or the app holds none: the user picks a device.
					startActivity(new Intent(getActivity(),
											ChooseDeviceFragment.class));
                }
            } else if (request instanceof FindCardTypeRequest) {
                // The returned type is written into the card entry's unused field and the bank
                // name into the app. Both feed the bundle below.
                Info info = ((FindCardTypeRequest) request)
                        .getCardTypeInfo();
                cardInfo.unused = info.cardType;
                app.setBankName(info.bankName);
                // Backs out of this fragment before opening the record fragment, which detaches it:
                // its host, which must be HomePageActivity, is taken first.
                HomePageActivity home = (HomePageActivity) getActivity();
                home.onBackPressed();
                Bundle bundle = new Bundle();
                // The keys BankNo, cardType and noUsing20 carry the card number, the type just
                // found and the entry's noUsing20 value.
                bundle.putString("BankNo", cardInfo.pan);
                bundle.putString("cardType", cardInfo.unused);
                bundle.putString("noUsing20", cardInfo.noUsing20);
                // Opened from here the holder form ends at home; from the swipe screen (ready false) it resumes the payment.
                HomePageActivity.ready = true;
                home.showRecordFragment(bundle);
            }
        } else {
            if (request instanceof FindCardTypeRequest) {
                // Codes "t" and "n" produce no alert for this request.
                if (request.getCode().equals("t")
                        || request.getCode().equals("n")) {
                } else {
                    final SweetAlertDialog alert = new SweetAlertDialog(
                            getActivity());
                    alert.setTitleText(getString(R.string.app_name));
                    // This exact failure message is replaced by a longer text directing the user
                    // to the phone number on the login page. Any other message is shown as
                    // returned.
                    if ("卡类型识别失败".equals(request.getMsg())) {
                        alert.setContentText("卡类型识别失败,请联系登录页400电话",1);
                    } else {
                        alert.setContentText(request.getMsg(),1);
                    }
                    alert.show();
                    alert.setConfirmClickListener(new OnSweetClickListener() {

                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                            // Confirming a card-type failure also leaves the verification screen.
                            getActivity().onBackPressed();

                        }
                    }, "1");
                }
            }
            else {
                // For the merchant request, "u1" is silent as well. Other failures show the server
                // message, and confirming keeps the screen open.
                if (request.getCode().equals("t")
                        || request.getCode().equals("n")
                        || request.getCode().equals("u1")) {

                } else {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity());
                    alert.setTitleText(getString(R.string.app_name));
                    alert.setContentText(request.getMsg(),1);
                    alert.show();
                    alert.setConfirmClickListener(new OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            alert.dismiss();
                        }
                    }, "1");
                }
            }
        }

    }
    
    @Override
    public void onFailure() {
    	// Network failure of either request shows a fixed retry notice. The base onFailure runs
    	// only after the alert has been shown.
    	final SweetAlertDialog alert = new SweetAlertDialog(
                getActivity());
        alert.setTitleText(getString(R.string.app_name));
        alert.setContentText("网络异常，请稍候重试", 1);
        alert.show();
        alert.setConfirmClickListener(new OnSweetClickListener() {

            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alert.dismiss();
            }
        }, "1");
    	super.onFailure();
    }
}
