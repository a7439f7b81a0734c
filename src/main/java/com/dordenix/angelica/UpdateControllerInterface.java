/*
 * Contract the update panel polls: start and end, status flags, progress from 0 to 1, retry, and
 * text for versions, state and the downloaded patcher's path.
 */
package com.dordenix.angelica;

public interface UpdateControllerInterface
{
	//开始更新
	void startUpdate(String basedir, String channelname);
 
	//退出更新模块，如果正在更新，则中断更新
	void endUpdate();
	
	//检查是否处于更新的过程中
	boolean isUpdateing();
	
	//检查是否已经完成了更新
	boolean isUpdateingFinished();
	boolean isDownloadPatcherFinished();
	boolean isWritingBigPack(); 
	// 进度为0-1的浮点数
	float getUpdatePercent();  
	
	//再试一次
	void tryAgain();
	
	String getPatcherVersion();
	String getStateInfo();
	String getCurrentVersion();
	String getServerVersion();  
	String getDownLoadPatcherPathname();

}
