package com.sollavo.core.models;

/**
 * A song being played.
 */
public class SongModel extends Model {
}
