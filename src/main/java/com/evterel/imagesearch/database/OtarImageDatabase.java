package com.evterel.imagesearch.database;

import androidx.room.RoomDatabase;

import favoritedata.FavoriteDetailsDao;
import favoritedata.ImageInfoDao;

/**
 * Room database exposing the two DAOs; the generated OtarImageDatabase_Impl implements the accessors.
 */
public abstract class OtarImageDatabase extends RoomDatabase {

    public abstract FavoriteDetailsDao getFavoriteDao();

    public abstract ImageInfoDao getImageInfoDao();
}
