package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMImageElem: an image element, the image a file on this device. */
public class TIMImageElem extends TIMElem {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
