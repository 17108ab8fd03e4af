/*
 * Holds the game's fixed texts and one shared small plain system font, whose metrics are computed
 * once when the class loads. The intro and info arrays are pre-wrapped into short lines, with
 * bracketed section headers and empty strings as blank lines. getTipText picks a tip by number.
 */
package unnamed;

public final class GameText {
    public static final int[] colors = new int[]{12802885, 4233169, 14981682, 10957058};
    public static final int[] palette = new int[]{1, 16777215, 0, 16711680, 65280, 255};
    public static final byte[] keyCodes = new byte[]{-120, -119, -118, -117, -116, -115, -114, -113, -112, -111, -110};
    /**
     * Unlike the constant arrays above, introLines and infoLines are not final, so their contents
     * can be replaced at run time.
     */
    public static String[] introLines = {"<游戏简介>", "一对指腹为婚", "的男女，因少", "女醉酒开启天", "机盒，穿越到", "奇幻而美丽的", "星辰大陆。恰", "逢大陆巨变前", "夕，想回家的", "两人巧遇龙神", "，夺取灵珠，", "邂逅美女，演", "绎出一幕幕华", "丽刺激的故事", "", "<操作说明>", "方向键：　　", "控制移动方向", "中心键：　　", "确定、对话、", "宝箱　　　　", "0键：", "查看任务", "9键：", "人剑合一", "", "左软键：菜单", "右软键：商店", ""};
    public static final Font font;

    //games infomation
    public static String[] infoLines = {"<游戏名称>", "灵珠-古剑", "星辰变", "", "<游戏开发商>", "样例数码", "互动娱乐", "工作室","","<客服电话>","000-0000","0000-000","<客服邮箱>","support@","mail.example",""};
    public static final int fontHeight;
    public static final int halfFontHeight;
    public static final int wordWidth;
    public static final int lineHeight;

    static {
        Font.initialize();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // The width of one CJK character serves as the per-character width, because the texts here
        // are made of such characters.
        wordWidth = font.charWidth('我');
        // For example, a font height of 15 gives 7.
        halfFontHeight = fontHeight >> 1;
        lineHeight = fontHeight + 4;
    }

    public static String getTipText(int tipId) {
        switch (tipId) {
            case 0:
                return "关闭音乐可以使游戏更加流畅";
            case 1:
                return "游戏系统中可以即时保存游戏";
            case 2:
                return "游戏中9键使用人剑合一，穿越障碍不触敌";
            case 3:
                return "游戏中0键可以快速查看任务";
            case 4:
                return "使用杀，轻松秒杀本次战斗全部怪";
            case 5:
                return "英雄死亡后，可以在战斗结束后吃药复活";
            // Any id outside 0 to 5, including negative ones, falls through to this tip about
            // levelling up.
            default:
                return "如果低于怪物等级，可以在适合地点打怪练级";
        }
    }
}
