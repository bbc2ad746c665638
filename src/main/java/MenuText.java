/**
 * Constant tables as public arrays: eight string arrays of two to five entries each, skillNames
 * among them with five, and two five-entry int arrays.
 */
public final class MenuText {
    public static final String[] attackLabels = new String[]{"\u653b", "\u6b66",
            "\u7269", "\u9003"};
    public static final String[] menuLabels = new String[]{"\u72b6\u6001",
            "\u7269\u54c1", "\u88c5\u5907", "\u6b66\u827a", "\u7cfb\u7edf"};
    public static final String[] saveMenuLabels = new String[]{"\u4fdd\u5b58",
            "\u8bfb\u53d6", "\u9000\u51fa"};
    public static final String[] slotLabels = new String[]{"\u8fdb\u5ea6\u58f9",
            "\u8fdb\u5ea6\u8d30", "\u8fdb\u5ea6\u53c1"};
    public static final String[] itemTabLabels = new String[]{"\u7269\u54c1",
            "\u88c5\u5907"};
    public static final String[] difficultyLabels = new String[]{"\u5f3a",
            "\u4e2d", "\u5f31", "\u5173"};
    public static final String[] mainMenuLabels = new String[]{
            "\u65b0\u7684\u5386\u7a0b",
            "\u65e7\u7684\u56de\u5fc6",
            "\u7cfb\u7edf\u5e2e\u52a9",
            "\u5173\u4e8e\u6211\u4eec",
            "\u91d1\u76d8\u6d17\u624b"};
    public static final String[] skillNames = new String[]{"\u6708\u5149\u5203",
            "\u5343\u7ffc\u98de",
            "\u6597\u8f6c\u661f\u79fb",
            "\u6f2b\u5929\u98de\u96ea",
            "\u4e07\u8c61\u5f52\u4e00"};

    /**
     * Five entries, the same count as attackCosts and skillNames.
     */
    public static final int[] attackPowers = new int[]{50, 80, 100, 120, 140};
    public static final int[] attackCosts = new int[]{35, 45, 55, 85, 110};
}
