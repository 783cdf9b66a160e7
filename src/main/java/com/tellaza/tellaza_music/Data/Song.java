/*
 * Plain holder for one library track's title, album, artist, duration, data, album id and
 * composer, each written through its own setter; only the name has a getter.
 */
package com.tellaza.tellaza_music.Data;

/**
 * One song of the device's music library, as PlayerFunctions.listOfSongs reads it from MediaStore.
 */
public class Song {
    private String name;
    private String albumName;
    private String artistName;
    private long duration;
    private String data;
    private long albumId;
    private String composer;

    /**
     * PlayerFunctionsTest reads this to check that listOfSongs orders tracks by title and leaves
     * out non-music entries.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }
}
