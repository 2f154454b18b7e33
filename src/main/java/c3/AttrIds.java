package c3;

// Attribute resource ids of a styleable
public abstract class AttrIds {
    /**
     * Order matters: styled attributes are read back by their position in this array.
     */
    public static final int[] ATTRS = {2130968907, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549};
}
