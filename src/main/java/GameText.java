/**
 * Holds the fixed Chinese text the game shows: the intro, controls and contact lines, the save
 * result messages, and the labels for the explore, battle, status and main menus. Every array is
 * public and constant, and entries are fetched by position, so reordering entries changes which
 * text appears. In introLines, the empty entries are blank lines between sections, and
 * saveResultMessages holds success at index 0 and failure at index 1.
 */
public class GameText {
    
    
    public static final String[] introLines = {
		"游戏介绍：",
		"　　南侠展昭，风流潇",
		"洒，武功高强，重情重",
		"义，忠肝义胆，是七侠",
		"五义中最具魅力和传奇",
		"色彩的人物。游戏以展",
		"昭的传奇故事为剧情主",
		"线，玩家将扮演展昭经",
		"历一段从顽皮少年成长",
		"为初显英雄本色的少年", 
		"侠客的精彩故事。",
		"",
		"操作说明：",
		"方向键或2，4，6，8",
		"数字键控制主角移动， ",
		"地图中左软键显示菜单",
		"，右软键显示状态。界",
		"面中右软键或确定键选", 
		"择菜单，左软键退出或",
		"返回上级界面。主角在",
		"战斗中如果生命值为0", 
		"则游戏失败。",
		"",
		"客服信息：", 
		"发行：",
		"示例发行商",
		"PUBLISHER.EXAMPLE ",
		"电话：", 
		"00-0000-00000000",
		"QQ：",
		"10000000",
		"10000001",
		"Email：", 
		"service@publisher.example",
		""
	};
	public static final String[] saveResultMessages = {"游戏已保存成功", "游戏保存失败！"};
	public static final String[] exploreMenu = {"查看", "对话", "物品", "战斗"};
	public static final String[] battleMenu = {"攻击", "防御", "物品", "逃跑"};
	public static final String[] statusLabels = {"状态", "生命：", "攻击：", "防御：", "金钱：",
		"武器：", "装备：", "声望：", "等级："};
	public static final String[] mainMenu = {"保存游戏", "载入游戏", "游戏帮助", "退出游戏"};
}
