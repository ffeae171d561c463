package com.fenmetia.taphao;

import android.graphics.Bitmap;

/** One photo of a product: a picked Bitmap with its file path, or a server photo by URL and id. */
public class HousePhotos {
    /**
     * All fields start null; a picked photo fills the Bitmap and path, a server photo the URL and
     * DBID.
     */
    private String houseID, picPath, houseTag, imgURL, DBID, flag;
    private Bitmap housePhoto;

    public String getHouseID() { return houseID; }
    public void setHouseID(String houseID) { this.houseID = houseID; }
    public Bitmap getHousePhoto() { return housePhoto; }
    public void setHousePhoto(Bitmap housePhoto) { this.housePhoto = housePhoto; }
    public String getPicPath() { return picPath; }
    /**
     * Sets the value getPicPath returns, though the names differ.
     */
    public void setPATH(String picPath) { this.picPath = picPath; }
    public String getHouseTag() { return houseTag; }
    public void setHouseTag(String houseTag) { this.houseTag = houseTag; }
    public String getImgURL() { return imgURL; }
    public void setImgURL(String imgURL) { this.imgURL = imgURL; }
    public String getDBID() { return DBID; }
    public void setDBID(String DBID) { this.DBID = DBID; }
    public String getFlag() { return flag; }
}
