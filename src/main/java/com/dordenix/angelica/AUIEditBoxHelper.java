/*
 * Shows a text field at a position given by native code over the activity's view, and lets native
 * code replace or read its text from any thread. createEditText scales the coordinates and builds
 * the layout and EditText on the UI thread, with a watcher that caps the text length.
 * destroyEditText hides the keyboard and removes both views. setEditText and getEditText work on
 * the field that createEditText made, so they need it to have run first. getEditText reads
 * directly on the main thread; otherwise it posts the read and waits up to one second, and the
 * result is cached in m_strResult.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AUIEditBoxHelper {

	public static native void nativeSetEditBoxHelperObject(AUIEditBoxHelper helper);
	public static AUIEditBoxHelper mThis;
	
	private RelativeLayout m_EditParentLayout;
	private EditText m_EditText;
	private String   m_strResult;
	
	public AUIEditBoxHelper() {
	}
	
	public void createEditText(final int nLeft, final int nTop, final int nWidth, 
							   final int nHeight, final String strText, final int nTextColor, 
							   final float fTextSize, final boolean bIsPassword, 
							   final boolean bIsMultiLines, final int nMaxLength) {
		
	    AngelicaActivity.mThis.runOnUiThread(new Runnable(){
	    	
	    	 int m_nLeft;
	    	 int m_nTop;
	    	 int m_nWidth;
	    	 int m_nHeight;
	    	 String m_strText;
	    	 int m_nTextColor;
	    	 float m_fTextSize;
	    	 boolean m_bIsPassword;
	    	 boolean m_bIsMultiLines;
	    	 int m_nMaxLength;
	    	 
			 public Runnable init(int nLeft, int nTop, int nWidth, int nHeight,
			                      String strText, int nTextColor, float fTextSize, boolean bIsPassword, 
			                      boolean bIsMultiLines, int nMaxLength) {
				 // Dividing by mResolutionScale and adding 0.5 before truncating rounds to the
				 // nearest pixel for non-negative values. With a scale of 2, a left of 101 gives
				 // 50.5 + 0.5, which is 51.
				 float scale = 1/AngelicaActivity.mResolutionScale;
				 m_nLeft = (int) (nLeft*scale + 0.5f);
				 m_nTop = (int) (nTop*scale + 0.5f);
				 m_nWidth = (int) (nWidth*scale + 0.5f);
				 m_nHeight = (int) (nHeight*scale + 0.5f);
				 m_strText = strText;
				 m_nTextColor = nTextColor;
				 m_fTextSize = fTextSize;
				 m_bIsPassword = bIsPassword;
				 m_bIsMultiLines = bIsMultiLines;
				 m_nMaxLength = nMaxLength;
				 return this; 
			 }

			 public void run() {
				 Context pContext = AngelicaActivity.mThis.mView.getContext();
				 // Each call overwrites both fields with new views, so destroyEditText removes
				 // only the most recent pair.
				 m_EditParentLayout = new RelativeLayout(pContext);

				 ViewGroup parent = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
				 parent.addView(m_EditParentLayout);
				 
				 m_EditText = new EditText(pContext);
				 RelativeLayout.LayoutParams EditLayoutParams = new RelativeLayout.LayoutParams(
						 RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				 // The position comes from margins on WRAP_CONTENT params, while the size is set
				 // on the field itself below.
				 EditLayoutParams.leftMargin = m_nLeft; 
				 EditLayoutParams.topMargin = m_nTop;   
				 m_EditParentLayout.addView(m_EditText, EditLayoutParams);
			      
				 if (!m_bIsMultiLines) {
					 m_EditText.setSingleLine();
				 }
			 
				 m_EditText.setWidth(m_nWidth);
				 m_EditText.setHeight(m_nHeight); 
				 // Clearing the background and padding puts the text right at the requested
				 // rectangle rather than inside the default inset.
				 m_EditText.setBackgroundResource(0);
				 m_EditText.setPadding(0, 0, 0, 0);
			 
				 m_EditText.setText(m_strText);
			 
				 DisplayMetrics dm = new DisplayMetrics();  
				 AngelicaActivity.mThis.getWindowManager().getDefaultDisplay().getMetrics(dm);  
				 // setTextSize takes sp units, so the pixel size is divided by scaledDensity. For
				 // example, 48 px at a scaledDensity of 3 gives 16 sp.
				 float fontsize = m_fTextSize/dm.scaledDensity;
				 m_EditText.setTextSize(fontsize);
				 m_EditText.setTypeface(Typeface.SERIF);
			 
				 m_EditText.setTextColor(m_nTextColor);


				 m_EditText.requestFocus(); 


				 // The multi-line and password flags are added to the text class. The password
				 // transformation hides what is typed.
				 int nInputTypeMasks = InputType.TYPE_CLASS_TEXT; 
				 if (m_bIsMultiLines) nInputTypeMasks |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				 if (m_bIsPassword) { 
					 m_EditText.setTransformationMethod(new PasswordTransformationMethod()); 
					 nInputTypeMasks |= InputType.TYPE_TEXT_VARIATION_PASSWORD; 
				 }
				 m_EditText.setInputType(nInputTypeMasks); 


				 // Trims text typed beyond the maximum length
				 m_EditText.addTextChangedListener(new TextWatcher() { 
					                                       // These fields carry the range to cut from
					                                       // onTextChanged to afterTextChanged, where the
					                                       // Editable may be changed.
					                                       private int m_nDeleteStart;
					                                       private int m_nDeleteCount;

					                                       // The excess is cut from the end of the inserted
					                                       // text. With a max of 10, pasting 5 chars at 8 gives
					                                       // length 13, so [10, 13) is deleted. That delete
					                                       // fires this method again at length 10, which resets
					                                       // the count and stops the loop. No more than the
					                                       // inserted text is cut, so an initial text over the
					                                       // max refuses what is typed.
					                                       public void onTextChanged(CharSequence s, int start, int before, int count) {
					                                    	   int nNewLength = s.toString().length();
					                                    	   if(nNewLength > m_nMaxLength) {
					                                    		   m_nDeleteCount = Math.min(nNewLength - m_nMaxLength, count);
					                                    		   m_nDeleteStart = start + count - m_nDeleteCount; 
					                                    	   } else {
					                                    		   m_nDeleteStart = 0;
					                                    		   m_nDeleteCount = 0;
					                                    	   }
					                                       }

					                                       public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					                                       }
     
					                                       public void afterTextChanged(Editable s) {

					                                    	   // A count of zero, set whenever the length is within
					                                    	   // the limit, leaves the text untouched.
					                                    	   if(m_nDeleteCount > 0) {
					                                    		   int nDeleteEnd = m_nDeleteStart + m_nDeleteCount; 
					                                    		   s.delete(m_nDeleteStart , nDeleteEnd);
					                                    	   }


					                                       }
				                                       }); 


				 // Places the caret after the initial text.
				 m_EditText.setSelection(m_strText.length());


				 InputMethodManager imm = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				 // SHOW_FORCED opens the keyboard as soon as the field is created.
				 imm.showSoftInput(m_EditText, InputMethodManager.SHOW_FORCED);
			 	} 
		     }.init(nLeft, nTop, nWidth, nHeight,
		    		 strText, nTextColor, fTextSize, bIsPassword,
		    		 bIsMultiLines, nMaxLength)
		   );
	}
	
	
    public void destroyEditText() {
    	AngelicaActivity.mThis.runOnUiThread(new Runnable(){
			 public void run() {
				 InputMethodManager imm = (InputMethodManager)AngelicaActivity.mThis.mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			     // The field's window token is needed here, so m_EditText must still be set, which
			     // means createEditText must have run first.
			     imm.hideSoftInputFromWindow(m_EditText.getWindowToken(),0);
			     
			     ViewGroup parent = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
			     parent.removeView(m_EditParentLayout);
			     
				 m_EditParentLayout.removeView(m_EditText);
				 m_EditText = null;
				 m_EditParentLayout = null;
			 	} 
				}); 
		
    }
	
    public void setEditText(final String strText) {
    	AngelicaActivity.mThis.runOnUiThread(new Runnable(){

    		String m_strText;
    		
			public Runnable init(String strText) {
				m_strText = strText;
				return this; 
			}

			public void run() {
				
				 // The text is replaced and the caret moved to its end, all on the UI thread.
				 m_EditText.getText().clear(); 
				 m_EditText.setText(m_strText); 
				 m_EditText.setSelection(m_EditText.length()); 
				
			 	} 
		   }.init(strText));
		
	}
    
    /**
     * Held by the UI-thread read in getEditText(); the caller waits for that read to count down.
     */
    public static ReentrantLock m_Lock = new ReentrantLock();
    
    
    public String getEditText() {
    		
    	// While paused, the last cached value is returned without touching the view or waiting.
    	if (AngelicaActivity.mIsPaused) {
    		return m_strResult;
    	}
    	
    	// On the main thread the view is read directly and the cache refreshed, with no latch
    	// involved.
    	if(Looper.myLooper() == Looper.getMainLooper()) {
    		m_strResult = m_EditText.getText().toString();
    		return m_strResult;
    	}
    	
		
		// A latch of count one lets the caller block until the posted read has stored its result.
		final CountDownLatch done = new CountDownLatch(1);
		class GetEditTextRunnable implements Runnable {
			public void run() {
				m_Lock.lock();
				// A null field yields an empty string, as happens after destroyEditText.
				if (m_EditText != null) {
					m_strResult = m_EditText.getText().toString();
				} else {
					m_strResult = "";
				}
				m_Lock.unlock();
				done.countDown();
			} 
		}

		GetEditTextRunnable runnable = new GetEditTextRunnable();
		AngelicaActivity.mThis.runOnUiThread(runnable);

		// Waits up to one second for the UI thread to read the text
		try {
			// The wait ends at countdown or after one second. On a timeout or interrupt, the
			// method returns m_strResult as it stands, which may be the previous value.
			done.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    return m_strResult;
    }
    
}
