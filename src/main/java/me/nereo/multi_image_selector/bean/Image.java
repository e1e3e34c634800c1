package me.nereo.multi_image_selector.bean;

/**
 * An image file on the device, shown by ImageGridAdapter.
 */
public class Image {
    public String path;

    public Image(String path) {
        this.path = path;
    }
}
