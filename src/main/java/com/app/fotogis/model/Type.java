package com.app.fotogis.model;

import com.app.fotogis.modules.database.DB;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = DB.class)
public class Type extends BaseModel{

    @Column
    @PrimaryKey(autoincrement = false)
    String id;
    @Column
    long creationDateTimestamp;
    @Column
    String icon;
    @Column
    String en;
    @Column
    String de;
    @Column
    String pl;
    @Column
    String es;
    @Column
    String hr;
    @Column
    String fr;
    @Column
    String project_id;
    @Column
    int loadedImages;
    int orderInProject;
    String categoryId;
    @Column
    String nl;

    public void setCategoryId(String catId){
        categoryId = catId;
    }

    /**
     * Returns categoryId rather than the id field. It stays null on this object until
     * setCategoryId is called.
     */
    public String getId(){
        return categoryId;
    }

    /**
     * The key field as stored in the id column, which is separate from the value getId returns.
     */
    public String getOriginalId(){
        return id;
    }

    public Type setId(String id){
        this.id = id;
        return this;
    }

    public long getCreationDateTimestamp(){ return creationDateTimestamp;}

    public Type setCreationDateTimestamp(long dateTimeStamp){
        this.creationDateTimestamp = dateTimeStamp;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public Type setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getEn() {
        return en;
    }

    public Type setEn(String en) {
        this.en = en;
        return this;
    }

    public String getDe() {
        return de;
    }

    public Type setDe(String de) {
        this.de = de;
        return this;
    }

    public String getPl() {
        return pl;
    }

    public Type setPl(String pl) {
        this.pl = pl;
        return this;
    }

    public String getEs() {
        return es;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getProjectCode() {
        return this.project_id;
    }

    public Type setProjectCode(String id) {
        this.project_id = id;
        return this;
    }

    public int getLoadedImages() {
        return loadedImages;
    }

    /**
     * Returns this so the call can be chained with the other setters that also return Type.
     */
    public Type setLoadedImages(int loadedImages) {
        this.loadedImages = loadedImages;
        return this;
    }

    public void setOrderInProject(int orderInProject){
        this.orderInProject = orderInProject;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }
}
