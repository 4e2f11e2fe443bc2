/*
 * Filters three 10-bit samples as FilterBank does, but shifts each by 512 before filtering and
 * back afterwards, all within the range 0 to 1023.
 */
package com.calnenex.engine;

/**
 * Maintains 3 filters and when fed 3 values, stores the filter values.
 * 添加/移除一个512的偏移量
 */
public final class OffsetFilterBank extends FilterBank {
    /**
     * 仅仅重写process
     */
    @Override
    public final void process(short a, short b, short c) {
        // Example: 1000 becomes (1512 & 1023) = 488, and 0 becomes 512, so inputs near 0 and near
        // 1023 sit next to each other around 511 and 512 while filtered.
        a = addOffset(a);
        b = addOffset(b);
        c = addOffset(c);

        outputs[0] = (short) firstFilter.update(a);
        outputs[1] = (short) secondFilter.update(b);
        outputs[2] = (short) thirdFilter.update(c);

        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = subtractOffset(outputs[i]);
        }
    }

    private static short addOffset(short value) {
        return (short) ((value + 512) & 0x03ff);
    }
    private static short subtractOffset(short value) {
            // The mask keeps results in 0 to 1023 when the filter output is below 512; for
            // example, 100 gives (100 - 512) & 1023 = 612.
            return (short) ((value - 512) & 0x03ff);
    }
}
