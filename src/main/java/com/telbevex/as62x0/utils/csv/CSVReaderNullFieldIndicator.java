package com.telbevex.as62x0.utils.csv;

/**
 * This class gives more freedom about what indicates a blank value.  It used to be just an empty String
 * between separators, now it can be an empty string between empty quotes, both, or neither.
 *
 */
public enum CSVReaderNullFieldIndicator {

	EMPTY_SEPARATORS,
	EMPTY_QUOTES,
	BOTH,
	/**
	 * With NEITHER, no field form is read as a null value.
	 */
	NEITHER

}
