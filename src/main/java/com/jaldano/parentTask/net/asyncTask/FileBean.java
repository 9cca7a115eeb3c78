/*
 * Collects the files to upload as key/file pairs in insertion order. put never replaces, so a
 * repeated key adds a second entry. getFiles returns the live list, not a copy, so callers see and
 * can change later additions.
 */
package com.jaldano.parentTask.net.asyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有要传给服务器的文件，都放在本类的实例里面
 */
public class FileBean {
	private List<FileEntity> fileList = new ArrayList<FileEntity>();
	
	public void put(String key, File value){  
		FileEntity fileEntity = new FileEntity();
		fileEntity.setKey(key);
		fileEntity.setValue(value);
        fileList.add(fileEntity);
	}
	
	public List<FileEntity> getFiles(){
		return fileList;
	}
	
	/**
	 * This is an inner, non-static class, so each entry needs an enclosing FileBean, which put
	 * supplies.
	 */
	public class FileEntity{
		private String key;
		private File value;
		
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public File getValue() {
			return value;
		}
		public void setValue(File value) {
			this.value = value;
		}
	}
}
