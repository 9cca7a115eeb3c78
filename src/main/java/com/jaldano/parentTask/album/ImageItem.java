package com.jaldano.parentTask.album;

/**
 * 查询结果bean类
 * 
 */
public class ImageItem {
    public String imageId;// 照片id
    public String thumbnailPath;// 缩略图路径
    public String imagePath;// 原图路径
    /**
     * Every item starts unselected; callers flip this flag directly.
     */
    public boolean isSelected = false;// 是否选中
}
