package com.sollavo.core.models;

/**
 * A show of a station.
 */
public class ShowModel extends Model {
}
