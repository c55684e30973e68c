/*
 * Holds the three AES keys that AssetDecryptor chooses between by a stream's version byte, encoded
 * with the platform default charset.
 */
package com.cyrelor.base.asset;

final class AesKeys
{
	/** Each key is assembled from parts at runtime. */
	
	static final byte KEY_1[] = String.format("%sAES_KEY_1_PART_2_HERE","KEY_1_PART1").getBytes();
	static final byte KEY_2[] = String.format("KEY_2_PART_ONE%sKEY2_END","KEY2_PART2").getBytes();
	static final byte KEY_3[] = String.format("KEY_3_PLACEHOLDER_PART_01%s","KEY3_P2").getBytes();

}
