package com.app.fotogis.model;

import java.util.List;

/**
 * A folder of photo tags as the server sends it (not a table).
 */
public class FolderTag {

    String name;
    List<Tag> photoTags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Tag> getPhotoTags() {
        return photoTags;
    }

    public void setPhotoTags(List<Tag> photoTags) {
        this.photoTags = photoTags;
    }

    public void addTag(Tag tag) {
        photoTags.add(tag);
    }
}
