/*
 * AsyncImage and AsyncThumbnail call exec once the downloaded bitmap has been placed in the view.
 */
package com.jaldano.parentTask.intf;

/**
 * 如果要让页面上的某些控件在异步任务执行完后进行刷新，可使用此接口
 * RefExe.java
 */
public interface RefExe {
	void exec();
}
