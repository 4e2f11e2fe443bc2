package com.calnenex.process;

/**
 * BaselineProcessor 的一组处理结果
 */
public final class BaselineResult {

	/** 缓冲中最早的一组原始波形 **/
	public short raw[];

	/** 去基线后的波形 **/
	public short filtered[];
}
