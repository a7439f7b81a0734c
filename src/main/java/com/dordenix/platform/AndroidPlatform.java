package com.dordenix.platform;

import android.app.Activity;
import android.util.Log;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.ConnectUiListener;
import com.norlanex.link.auth.AimingLinkAuth.DeleteAccountError;
import com.norlanex.link.auth.AimingLinkAuth.DeleteAccountListener;
import com.norlanex.link.auth.AimingLinkAuth.LinkAuthTokenError;
import com.norlanex.link.auth.AimingLinkAuth.LinkAuthTokenListener;
import com.norlanex.link.auth.AimingLinkAuth.RestoreResult;
import com.norlanex.link.auth.AimingLinkAuth.RestoreUiListener;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableListenerAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableListenerSetting;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultSetting;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyListener;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyResult;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPlatform
{   
	public static AndroidPlatform mInstance = null;
    // jni method
    public static native void buycallback(int pastid, String uuid);
    public static native void initcallback(int iState);
    public static Activity mActivity = null;
    
    public static native void logincallback(int iState, String pfCode,  String userName);

    /**
     * Call this before the ap* methods. Most of them post work through mActivity, so they throw if
     * it is still null.
     */
    public static void javaInitPlatform(Activity objActivity) {
    	mActivity = objActivity;    
    }
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static AndroidPlatform getInstance(){
        if(mInstance == null){
        	mInstance = new AndroidPlatform();
        }
        return mInstance;
    }
    
    //////////////////////////////////
    //////////aiming link////////////
    ////////////////////////////////
    
    protected boolean mCanPurchase = false;
    /**
     * mCheckPurchaseFinish stays false until a check rules out payment or the age check first
     * passes. Nothing here resets it to false, so once it is true, later buys skip both checks.
     */
    protected boolean mCanPurchaseAge = false;
    protected boolean mCheckPurchaseFinish = false;
    
    protected String mRoleId = "";
    protected int mServerId = 0;
    
    // current login user's token
    protected String mAuthToken = "";

    /**
     * Holds one deferred purchase. A second apBuy before the age check answers overwrites the
     * first.
     */
    public class BuyInfo
    {
    	public String serial;
    	public String productId;
    	public String productName;
    	public int price;
    	public int amount;
    	public String desc;
    };
    
    protected BuyInfo mBuyInfo = new BuyInfo();
   

    AndroidPlatform()
    {
    	
    };

    /**
     * init() copies the arguments into the Runnable before it is posted. Both SDK modules are
     * initialized inside run() because the SDK requires the UI thread.
     */
    public void apInit(int appID, int merchantID, String appKey) {
    	mActivity.runOnUiThread(new Runnable()
    	{
    		int mRunAppID;
    		String mRunAppKey;
    		
    		public Runnable init(int apid, String apkey)
    		{
    			mRunAppID = apid;
    			mRunAppKey = apkey;
    			return this;
    		}
    		
    		@Override
    		public void run()
    		{
            	/*******************************
            	 *	please add this code to initialize Aiminglink Auth module
            	 *	
            	 *  Notice: This method needs to be called in the UI thread 
            	 *******************************/
            	AimingLinkAuth.initialize(mActivity);

            	/*******************************
            	 *	please add this code as initialize Aiminglink Pay module
            	 *	
            	 *  Notice: This method needs to be called in the UI thread 
            	 *******************************/
            	AimingLinkPurchase.initialize(mActivity, new BuyListener() {
            		/* Called back when the SDK initializes successfully.
            		*/
            		@Override
            		public void onInitializeSuccess() {	
            			Log.d("AndroidPlatform", "AimingLinkPurchase initialize successfully!");
            			try {
							// Restores earlier purchases once the purchase module is ready. An
							// IllegalStateException here is only printed.
							AimingLinkPurchase.restoreProducts(mActivity);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
            		}
            		/* Called back if there is an error in the SDK initialization.
             		*  @param msg    error message
                 	*/
            		@Override
            		public void onInitializeFailure(String msg) {
            			Log.d("AndroidPlatform", "AimingLinkPurchase initialize failed! msg="+msg);
            		}
            		/* Called back if the purchase is successful or has been delivered.
            		 * In the second case, the game should not call the delivery interface. 
             		 * @param  productId      Product ID
             		 * @param  gameInfo       A developer-defined string that is returned in the payment callback.
             		 * @param  isAlreadyDelivered  Whether this product has been automatically sent to the player.  
             		 */
            		@Override
            		public void onBuySuccess(String productId, String gameInfo, boolean isAlreadyDelivered) {
            			// gameInfo carries the auth token, so it is not logged
            			Log.d("AndroidPlatform", "Buy successfully: "+productId+
            					" isAlreadyDelivered:"+isAlreadyDelivered);
            			
            			// Code 4 is sent both for this undelivered case and for onBuyFailure, so
            			// both reach the game as the same code.
            			if(isAlreadyDelivered)
            			{
            				AndroidPlatform.buycallback(0, null);
            			}
            			else
            			{
            				AndroidPlatform.buycallback(4, null);
            			}
            		}	
            		/* Called back if the purchase fails. 
            		 * @param result: result
            		 * @param details: error details
            		 */
            		@Override
            		public void onBuyFailure(BuyResult result, String details) {
            			Log.d("AndroidPlatform", "AimingLinkPurchase buy failed, result="+result.toString()+", details="+details);
            			
            			AndroidPlatform.buycallback(4, null);
            		}
            	});
            	
    		}
    	}.init(appID, appKey));
     }
    
    public void apExitPlatform() 
    {
    	
    }
    
    public void apPause() 
    {
    	
    }
    
    public void apLogin(){
        mActivity.runOnUiThread(new Runnable() {
            // These are fields rather than locals so the anonymous listener can assign them.
            int iState = -1;
            String sessionID = null;
            String uid = null;
            
            @Override
            public void run() {
            	/*******************************
            	* after auth completed. Gets the user's token.
            	* The token can be returned to CP server for login authentication.
            	*
            	* when result == true, the callback code is 0, otherwise the callback code is 5.
            	*******************************/
            	AimingLinkAuth.requestLinkAuthToken(mActivity, new LinkAuthTokenListener() {
            		/* Called back if acquiring the token fails.
	                 * When the auth is failed, the information is also displayed in the UI, so the error code can be ignored.
                     * @param errorCode  LinkAuthTokenError.You can ignore it.
                     * @param details   error reason
            		 */
            		@Override
            		public void onFailure(LinkAuthTokenError errorCode, String details) {
            			Log.d("AndroidPlatform", "login failure, error = "+details);
            			iState = 5;
        				logincallback(iState, "0", null);
            		}

            		/* Called back if the token is successfully acquired. 
            		 */
					@Override
					public void onSuccess(String linkAuthToken) {
						// logincallback runs before mAuthToken is stored and before the pay check
						// starts.
						iState = 0;
						sessionID = linkAuthToken;
						logincallback(iState, "0", sessionID);
						
						mAuthToken = linkAuthToken;
						
						// Starts the setting check that gates apBuy and apCheckPayEnvironment.
						checkPayStatus();
					}

            	});
            }
       });
    }

    protected void checkPayStatus()
    {
    	AimingLinkPurchase.checkAvailableBySetting(mActivity, new AvailableListenerSetting() {
			
			@Override
			public void onResult(AvailableResultSetting result) {
				// Only a negative result ends the check. On AVAILABLE, mCheckPurchaseFinish stays
				// false, so the first apBuy still runs the age check.
				if (result == AvailableResultSetting.AVAILABLE)
				{
					mCanPurchase = true;
				}
				else
				{
					mCanPurchase = false;
					mCheckPurchaseFinish = true;
					
					Log.d("AndroidPlatform", "Now we cannot pay in the game!");
				}
			}
		});
    }
    
    /**
     * The second gate, reached only from apBuy while the check is unfinished. A passing result
     * replays the order stored in mBuyInfo.
     */
    protected void checkPayAge()
    {
    	try
    	{
	    	AimingLinkPurchase.checkAvailableByAge(mActivity, new AvailableListenerAge(){
	    			@Override
	    			public void onResult(AvailableResultAge result) {
	    				if (result == AvailableResultAge.AVAILABLE)
	    				{
	    					mCanPurchaseAge = true;
	    					
	    					if (!mCheckPurchaseFinish)
	    					{
	    						// Set before replaying apBuy. apBuy only reaches buyProduct once
	    						// this flag is true; otherwise it would store the order again and
	    						// call checkPayAge again.
	    						mCheckPurchaseFinish = true;

	    						// restore buy
	    						apBuy(mBuyInfo.serial, mBuyInfo.productId, mBuyInfo.productName, mBuyInfo.price, mBuyInfo.amount, mBuyInfo.desc);
	    					}
	    				}
	    				else
	    				{
	    					mCanPurchaseAge = false;
	    					mCheckPurchaseFinish = true;
	    					
	    					Log.d("AndroidPlatform", "We cannot pay in the game because of our age!");
	    				}
	    			}
	      		});
        } catch (IllegalStateException e) {
                e.printStackTrace();
        }
    	
    }
    
	public void apLoginEx() {
		
		// Unlike apLogin, this reports the login only after the connect UI closes.
		mActivity.runOnUiThread(new Runnable() {
			int iState = -1;
			String sessionID = null;
			String uid = null;
		
			@Override
			public void run() {
				/*******************************
				* after auth completed. Gets the user's token.
				* The token can be returned to CP server for login authentication.
				*
				* when result == true, the callback code is 0, otherwise the callback code is 5.
				*******************************/
				AimingLinkAuth.requestLinkAuthToken(mActivity, new LinkAuthTokenListener() {
					/* Called back if acquiring the token fails.
					  * When the auth is failed, the information is also displayed in the UI, so the error code can be ignored.
					  * @param errorCode  LinkAuthTokenError.You can ignore it.
					  * @param details error reason
					  */
					@Override
					public void onFailure(LinkAuthTokenError errorCode, String details) {
						Log.d("AndroidPlatform", "login failure, error = "+details);
						iState = 5;
						logincallback(iState, "0", null);
					}
		
					/* Called back if the token is successfully acquired.
					  */
					@Override
					public void onSuccess(String linkAuthToken) {
						// Kept on the Runnable so onEndUi can report them later.
						iState = 0;
						sessionID = linkAuthToken;
						mAuthToken = linkAuthToken;
		
						// If connectLinkAuthToken throws IllegalStateException, it is only printed
						// and no logincallback follows for this attempt, though mAuthToken is
						// already set.
						try {
							/*******************************
							 *	When the authentication view is closed, the game can provide a simple "welcome" view
							 *	This method needs to be called in the UI thread.
							 *******************************/
							AimingLinkAuth.connectLinkAuthToken(mActivity, new ConnectUiListener() {
								@Override
								public void onEndUi() {
									/*******************************
									 *	userId=0, userToken=sessionId (sessionId==NULL 时登录失败)
									 *******************************/
									logincallback(iState, "0", sessionID);

									/*******************************
									 *	try to check the payment environment
									 *******************************/
									checkPayStatus();
								}
							});

						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
		
					}
		
				});

			}
		});
	}

	/*******************************
	 * Set again the current user information to update the area information
     *******************************/
    public void setUserInfo(String _roleId, String _roleName, String _roleLevel, int _zoneId, String _zoneName) {
    	// Only the role id and zone id are kept. Name, level and zone name are dropped.
    	mRoleId = _roleId;
    	mServerId = _zoneId;
    }
    
    public void apDeleteAccount()
    {
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					/*******************************
					 * 	please call deleteAccount to unbind account in the UI thread.
					 *******************************/
					AimingLinkAuth.deleteAccount(mActivity, new DeleteAccountListener() {

						/*******************************
						 * If unbind account successfully, please return to login thread.
						 *******************************/
						@Override
						public void onSuccess() {
							Log.d("AndroidPlatform", "Delete account successfully!");
						}

						@Override
						public void onFailure(DeleteAccountError error, String desc) {
							Log.d("AndroidPlatform", "Delete account failed! " + desc);
						}
						
					});
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    public void apRestoreAccount()
    {
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        AimingLinkAuth.restoreLinkAuthToken(mActivity, new RestoreUiListener() {
					@Override
					public void onEndUi(RestoreResult result, String token) {
						// Uses the same codes as login: 0 with the restored token, which also
						// becomes mAuthToken, or 5 with null.
						if (result == RestoreResult.SUCCESS)
						{
							mAuthToken = token;
						
							/*******************************
							 *	userId=0, userToken=sessionId (sessionId==NULL 时登录失败)
							 *******************************/
							logincallback(0, "0", token);

							/*******************************
							 *	try to check the payment environment
							 *******************************/
							checkPayStatus();
						}
						else
						{
							logincallback(5, "0", null);
						}
					}

				});
		        
			}
		});
    }
    
    /*******************************
     * 	REtValue
     *	0 = Success, or check not finished yet
     *  1 = Failure, Setting Unopened.
     *  2 = Failure, can't pay because of age reason
     *******************************/
    public int apCheckPayEnvironment()
    {
    	// Order matters: an unfinished check returns 0 even though mCanPurchase is still false.
    	// Example: setting unavailable gives finished=true and mCanPurchase=false, so 1. Setting
    	// available and age refused gives 2. Both passed gives 0.
    	int ret = 0;
    	if (!mCheckPurchaseFinish)
    	{
    		ret = 0;
    	}
    	else if (!mCanPurchase)
    	{
    		ret = 1;
    	}
    	else if(!mCanPurchaseAge)
    	{
    		ret = 2;
    	}    		
    	
    	return ret;
    }
    
    public void apLogout(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
       });
    }
    
    public boolean apIsFacebookLogin()
    {
    	return false;
    }
    
    public int apIsSupportManageAccount(){
    	return 1;
    }
    
    public int apIsGuest(){
    	return 0;
    }
    
    public int apIsSupportSwitchAccount(){
    	return 1;
    }
    
    public void apManageAccount(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
       });
    }
    
    public void apEnterDiscuz(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
       });
    }
    
    //切换账号
    public void apSwitchAccount(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
       });
    }
    
    public void apGuestRegist(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
       });
    }
    
    public void apSetDebugMode(int nFlag)
    {
    	
    }
    
    /**
     * 设置横竖屏
     */
    public void apSetOrientation(int iOri){
        mActivity.runOnUiThread(new Runnable() {
        	int iRunOri;
        	
		    public Runnable init(int iOri){	
		    	iRunOri = iOri;	    
		    	return this;
		    }    	      	  
            @Override
            public void run() {
            }
       }.init(iOri));
    };
    
    /**
     * 
     * @return pfType 
     * Reback:	183:"AIMINGLINK"
     */
    public int apGetPlatformType(){
    	return 183;
    }
    
    /**
     * The arguments are copied into the Runnable by init() because the work runs later on the UI
     * thread.
     */
    public void apBuy(String serial, String productId, String productName, int price, int amount, String desc){
        mActivity.runOnUiThread(new Runnable() {
        	String mRunSerial;
        	String mRunProductId;
        	String mRunroductName;
        	int mRunPrice;
        	int mRunAmount;
        	String mRunDesc;
        	
		    public Runnable init(String serial, String productId, String productName, int price, int amount, String desc){	
		    	mRunSerial = serial;
		    	mRunProductId = productId;
		    	mRunroductName = productName;
		    	mRunPrice = price;
		    	mRunAmount = amount;
		    	mRunDesc = desc;
		    	return this;
		    }    	      	  
            @Override
            public void run() {   
            	try {
            		// restore buy
            		if (!mCheckPurchaseFinish)
            		{
            			// The first buy after login is parked in mBuyInfo and handed to the age
            			// check, which calls apBuy again if it passes. Nothing is bought on this
            			// call.
            			mBuyInfo.serial = mRunSerial;
            			mBuyInfo.productId = mRunProductId;
            			mBuyInfo.productName = mRunroductName;
            			mBuyInfo.price = mRunPrice;
            			mBuyInfo.amount = mRunAmount;
            			mBuyInfo.desc = mRunDesc;
            			
            			checkPayAge();
            			
            			return;
            		}
            			
            		// gameInfo carries the order serial and the auth token
            		JSONObject objGameInfo = new JSONObject();
            		objGameInfo.put("appOrder", mRunSerial);
            		objGameInfo.put("authToken", mAuthToken);
            		AimingLinkPurchase.buyProduct(mActivity, mRunProductId, objGameInfo.toString());
            		// Logs the order serial but not gameInfo, keeping the auth token out of the
            		// log.
            		Log.d("AndroidPlatform", "AimingLinkPurchase.buyProduct, arg1="+mRunProductId+", appOrder="+mRunSerial);
            	} catch (IllegalStateException e) {
            		// Neither catch sends buycallback, so the game gets no result for this order.
            		Log.d("AndroidPlatform", "failed to pay! ");
            		e.printStackTrace();
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
       }.init(serial, productId, productName, price, amount, desc));
    };
    
    public void showFAQ(int _nUserId, String _strUserName, int _nUserLevel, int _nUserVipLevel, String _strUserServer)
    {

		
	}

    /**
     * 6: pay equipment
     * 8: pay tradepacket
     * 10: PreloadComplete
     * 
     * @param _type
     * @param _value
     */
    public void TrackCallback(int _type, int _value) {
		// _value is used only for type 8, as the payment amount in JPY with quantity 1. Unlisted
		// types are ignored.
		switch (_type) {
		case 6:
		{
			Track.event(35695);
		}	
			break;
		case 8:
		{
			Track.payment("Shenmo World Leaf", _value, "JPY", 1);			
		}	
			break;
		case 10:
		{
			Track.event(35698);
		}
			break;
		default:
			break;
		}
	}
   
}
