/*
 * Holds a directory name, its list of image items and a separate count.
 */
package com.jaldano.parentTask.album;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;// 目录名
    public List<ImageItem> imageList;// 照片集合

}
