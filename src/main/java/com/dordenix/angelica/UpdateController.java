/*
 * Implements UpdateControllerInterface by forwarding every call to a native method of the same
 * name prefixed with p, implemented through JNI. startUpdate also passes the direct update URL,
 * direct server-list URL and direct-URL flag read from AngelicaActivity's static fields. Calls
 * return whatever the native side reports, with no caching on the Java side.
 */
package com.dordenix.angelica;

public class UpdateController  implements UpdateControllerInterface
{
	@Override
	public void startUpdate(String basedir, String channelname) {		
		// The three static values are read at call time, so they must be set before the update
		// starts.
		pstartUpdate(basedir,channelname,AngelicaActivity.strDirectUpdateUrl,AngelicaActivity.strDirectServerlistUrl,AngelicaActivity.bIsDirectUrl);

	}
	
	//_endUpdate 方法
	@Override
	public void endUpdate() {
		pendUpdate();
	}


	@Override
	public boolean isUpdateing() {
		return pisUpdateing();
	}
	
	@Override
	public boolean isUpdateingFinished() {
		return pisUpdateingFinished();
	}
	@Override
	public boolean isDownloadPatcherFinished()
	{
		return pisDownloadPatcherFinished();
	}

	@Override
	public boolean isWritingBigPack() {
		return pisWritingBigPack();
	}
	@Override
	public float getUpdatePercent() {
		return pgetUpdatePercent();
	}
	
	@Override
	public void tryAgain() {
		ptryAgain();
	}

	@Override
	public String getPatcherVersion() {
		return pgetPatcherVersion();
	}

	@Override
	public String getStateInfo() {
		return pgetStateInfo();
	}

	@Override
	public String getCurrentVersion() {
		return pgetCurrentVersion();
	}

	@Override
	public String getServerVersion() {
		return pgetServerVersion();
	}
	
	

	@Override
	public String getDownLoadPatcherPathname() {
		return pgetDownLoadPatcherPathname();
		
	}
	
	
	
	//JNI方法
	protected native void  	pstartUpdate(String basedir, String channelname,String directUpdateUrl,String directServerlistUrl, boolean isdirect);
	/**
	 * Calling any of these throws UnsatisfiedLinkError if no native implementation has been bound.
	 */
	protected native void   pendUpdate();		
	protected native boolean pisUpdateing();
	protected native boolean pisUpdateingFinished();
	protected native boolean pisDownloadPatcherFinished();
	protected native boolean pisWritingBigPack();
	protected native float	 pgetUpdatePercent();
	protected native void	 ptryAgain();
	
	protected native String pgetPatcherVersion();
	protected native String pgetStateInfo();
	protected native String pgetCurrentVersion();
	protected native String pgetServerVersion();
	protected native String pgetDownLoadPatcherPathname(); 
}
