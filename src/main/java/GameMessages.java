/**
 * Texts the screens show: menu labels, loading tips, story cards, quests and the billing pages.
 */
public class GameMessages {
	/** One label per entry of MenuScreens.optionActions: save, load, music, title, help. */
	public static final String[] menuLabels = { "保存进度", "读取进度", "音乐开关", "回主菜单", "游戏帮助" };

	/** The menu hub opened on the map: party, quests, system. */
	public static final String[] categoryNames = { "队伍", "任务", "系统" };

	public static final String[] equipActions = { "装备", "出售" };

	public static final String[] itemActions = { "使用", "出售" };

	/** Buy comes first; MenuScreens.runShop opens the catalogue for entry 0 only. */
	public static final String[] shopActions = { "购买", "离开" };

	/**
	 * enterMap picks one at random for the loading screen.
	 */
	public static final String[] tips = { "走到宝箱前按确定键可以打开宝箱", "在存档点按确定键可以保存进度", "按7键打开菜单,查看队伍和任务",
			"战斗中按9键切换自动战斗", "技能书可以让角色学会新的技能" };

	/** Per page: the card images, then one text per card ('|' breaks a line). */
	public static final String[][][] storyCards = {
			{ { "/story0.png", "/story1.png" },
					{ "很久以前,山下的小镇一直过着平静的日子。|直到有一天,妖物从山林中出现,|四处作乱。",
							"镇上的少年和少女决定出发,|查明妖物作乱的原因。" } },
			{ { "/story1.png" }, { "山林深处传来了低沉的吼声,|妖物的巢穴就在前方。" } } };

	/** Side quests, listed in the quest log from GameConstants.questStates[4]: title, then text. */
	public static final String[][][] relationshipEvents = { { { "村长的委托" }, { "村长请你们去镇外的山林查看妖物的情况。" } },
			{ { "失落的钥匙" }, { "商人丢了仓库的钥匙,据说被人带到了镇外。" } } };

	/** One per reward of GameConstants.grantReward. */
	public static final String[] rewardDescriptions = { "开启完整版游戏,继续后面的冒险。", "获得10000文钱。", "开启商店半价,购买物品只需一半价钱。",
			"开启阴气护体,行走时不再遇到妖物。" };

	/**
	 * Same order as rewardDescriptions and grantReward.
	 */
	public static final String[] achievementMessages = { "完整版已开启!", "获得10000文钱!", "商店半价已开启!", "阴气护体已开启!" };

	/** Shown when the party goes through a map exit. */
	public static final String notice = "进入新的区域";

	/** The paid-service notice under a reward text: how many messages the price code takes. */
	public static String buildSmsNotice(String code) {
		// code must be a decimal number; Integer.parseInt throws otherwise.
		int count = SmsBilling.smsCountFor(Integer.parseInt(code));
		return new StringBuffer().append("||本服务需发送").append(count).append("条短信,每条2元,不含通信费。|已发送")
				.append(SmsBilling.sentCount).append("条。||左软键:发送  右软键:返回").toString();
	}
}
