/*
 * Loading, expanding and saving each have an in-progress constant plus outcome constants, and a
 * manager moves from one to another.
 */
package com.velvodex.seventeen;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences,
 * so a constant must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
