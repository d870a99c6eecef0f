package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMFaceElem: a face (emoticon) element, its data the face's text. */
public class TIMFaceElem extends TIMElem {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Face;
    }
}
