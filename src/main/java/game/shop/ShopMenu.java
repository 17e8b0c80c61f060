/*
 * Runs a shop screen and a pet challenge arena, switching on the mode number that the constructor
 * copies from core.shopType. onKey moves cursors, opens quantity dialogs and applies buy and sell
 * transactions to core.inventory.money, and paint draws whichever mode is active. In challenge
 * mode, selecting a row pays its cost and loads monster stats from the row and pet stats from
 * core.pet. runBattle then plays out the whole fight at once, and petAttack and monsterAttack
 * append text and HP state to core.battleLog. Mode 6 replays that log in paint, which sets
 * playbackDone at the end. The next key, or the -7 skip, makes onKey call battleResult and either
 * show a failure message or call grantReward.
 */
package game.shop;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ConfirmDialog;

/**
 * ShopMenu - shop and pet challenge screen.
 *
 * Modes:
 * 0 = main menu (buy, sell, back)
 * 1 = second menu (item list, back)
 * 2 = buying (item grid)
 * 3 = selling (item grid)
 * 4 = item grid of list 3, view only
 * 5 = pet challenge list
 * 6 = challenge battle log
 *
 * Quantity dialogs:
 * dialogState 0 = none
 * dialogState 1 = buy quantity
 * dialogState 2 = sell quantity
 */
public final class ShopMenu extends BaseMenu {
    /**
     * Pixel offset subtracted from the y position of every description line. paint advances it
     * during its scroll cycle, and it is reset to 0 whenever the cursor, list or mode changes, so
     * a new description starts at the top.
     */
    private short scrollOffset = 0; // 滚动偏移量
    private short scrollTick = 0; // 滚动计时器（用于平滑滚动动画）
    /**
     * Set by paint to the description box height divided by ui.lineHeight. It is compared with
     * wrappedLines.length to decide whether the text needs to scroll.
     */
    private int visibleLines = 0; // 当前显示的行数
    /**
     * Challenge rows split by newline from ui.textBlocks[13], filled only when the screen opens in
     * mode 5. Each row holds '|'-separated fields: 0 name, 1 cost, 2 to 8 the monster's HP,
     * attack, defense, speed, dodge, crit and skill mask in that order, 9 reward kind, 10 reward
     * id.
     */
    private String[] rows;
    private String[] challengeNames;   // 挑战名称
    private short[]  challengeCosts;  // 挑战费用
    /**
     * Current monster HP during the simulated fight. petAttack clamps it at 0, and the heal skill
     * caps it at monsterMaxHp.
     */
    private int monsterHp;
    /**
     * Set together with monsterHp from the row's first stat. It caps the heal skill and scales the
     * monster's HP bar in mode 6.
     */
    private int monsterMaxHp;
    private int monsterAttack;    // 怪物攻击力
    private int monsterDefense;   // 怪物防御力
    private int monsterSpeed;     // 怪物速度
    /**
     * Percent chance that a plain pet attack misses. The monster's dodge skill raises it by 10 at
     * most once per fight.
     */
    private int monsterDodge;
    private int monsterCrit;      // 怪物暴击率（百分比）
    private int monsterSkillMask;    // 怪物技能位掩码（用于判断怪物拥有的技能）
    /**
     * Current pet HP during the fight. monsterAttack clamps it at 0, and battleResult reports a
     * loss when it reaches 0.
     */
    private int petHp;
    private int petMaxHp;
    private int petAttack;        // 宠物攻击力
    private int petDefense;       // 宠物防御力
    private int petSpeed;         // 宠物速度
    private int petDodgeChance;   // 宠物闪避概率（百分比）
    private int petCritChance;    // 宠物暴击概率（百分比）
    private int petSkillMask;     // 宠物技能位掩码（用于判断宠物拥有的技能）
    private boolean monsterHasted;           // 怪物是否已被加速（避免重复加速）
    /**
     * Set when the monster's dodge skill fires, so monsterAttack skips that skill for the rest of
     * the challenge.
     */
    private boolean monsterDodgeBoosted;
    /**
     * Starts as one empty string, so the length checks in paint work before any description has
     * been wrapped.
     */
    private String[] wrappedLines = { "" };

    /**
     * Upper bound for the zero-based quantity cursor. For buying it is 99 minus the owned count,
     * and for selling it is the owned count.
     */
    private byte maxChoice;
    /**
     * Held only while the discount card dialog is open, then dropped.
     */
    private CardDialog cardDialog;
    /**
     * Set by paint once the battle log has been fully revealed, and cleared by onKey when it
     * settles the result.
     */
    private boolean playbackDone = false;

    /**
     * layout[0] is read by paint as columns per grid row (7), layout[1] as rows per page (2) and
     * layout[2] as the pixel spacing between cells (20), so a grid page holds 14 items.
     */
    public ShopMenu(MD136Core owner) {
        super(owner);
        ui = owner.ui;
        layout[2] = 20;
        layout[1] = 2;
        layout[0] = 7;
        mode = core.shopType;
        
        // Only the challenge list needs its rows parsed up front. Names and costs go into parallel
        // arrays indexed like rows, which the list painter reads directly.
        if (mode == 5) {
            rows = TextUtil.split(ui.textBlocks[13], '\n');
            challengeNames = new String[rows.length];
            challengeCosts = new short[rows.length];
            for (int i = 0; i < rows.length; i++) {
                challengeNames[i] = TextUtil.split(rows[i], '|')[0];
                // Each row is split again for the cost, which is cast to short, so it keeps only
                // the low 16 bits of the parsed value. A malformed cost field makes
                // Integer.parseInt throw NumberFormatException from the constructor.
                challengeCosts[i] = (short) Integer.parseInt(TextUtil.split(rows[i], '|')[1]);
            }
        }
    }

    /**
     * Handles one key press per call. The first group (-1 to -4 and number keys 2, 4, 6, 8) moves
     * a cursor, -7 cancels or goes back, -6, -5 and number key 5 confirm, and number key 0 offers
     * the discount card in buy mode. Paths that do not return early finish by setting panel to 10
     * and bit 1 of core.dirtyFlags.
     */
    final void onKey(int key) {
        int i;

        // 处理挑战结果
        if (mode == 6 && playbackDone) {
            // Cleared first so the same finished playback cannot be settled twice by later keys.
            playbackDone = false;
            // paint sets playbackDone once the last page of the battle log is reached. The next
            // key press therefore resolves the outcome and returns to the challenge list before
            // the key itself is handled.
            if (battleResult() == 1) {
                MessageManager.of(core).show("Challenge fails, continue efforts", null, 2);
            } else {
                grantReward();
            }
            // Back on the challenge list, the key that triggered the settlement is then handled as
            // if pressed in mode 5.
            mode = 5;
        }
        
        switch (key) {
            case -1:
            case -2:
            case -3:
            case -4:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                switch (mode) {
                    case 0:
                        // The main menu has three entries, matching the three labels paint draws
                        // for mode 0. The second menu below has two.
                        cursor = (byte) TextUtil.moveCursor(cursor, 3, key, 2);
                        break;
                    case 1:
                        cursor = (byte) TextUtil.moveCursor(cursor, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (dialogState == 0) {
                            // Moving to another item resets the description scroll, so the newly
                            // selected item's text starts from its first line.
                            scrollOffset = 0;
                            scrollTick = 0;
                            // Row count is itemCount divided by columns, rounded up. For example,
                            // 15 items over 7 columns give 2 + (1 + 6) / 7 = 3 rows, and 14 items
                            // give 2 + 6 / 7 = 2.
                            i = itemCount / layout[0] + (itemCount % layout[0] + (layout[0] - 1)) / layout[0];
                            cursor = (short) BaseMenu.moveGridCursor(cursor, i, layout[0], itemCount - 1, key);
                        } else if (dialogState == 1) {
                            // quantity is zero-based: the dialog shows and charges for quantity +
                            // 1 units. maxChoice limits how far it can move.
                            quantity = (byte) TextUtil.moveCursor(quantity, maxChoice, key, 5);
                        } else if (dialogState == 2) {
                            quantity = (byte) TextUtil.moveCursor(quantity, maxChoice, key, 5);
                        }
                        break;
                    case 5:
                        // Moves over every challenge row. paint handles scrolling the six-row
                        // window to follow the cursor.
                        cursor = (byte)TextUtil.moveCursor(cursor, rows.length, key, 2);
                        break;
                    default:
                        break;
                }
                ui.repaint();
                break;
            case -7:
                // With a quantity dialog open, -7 only closes it. quantity is reset so the next
                // dialog starts at one unit.
                if (dialogState == 1) {
                    dialogState = 0;
                    quantity = 0;
                } else if (dialogState == 2) {
                    dialogState = 0;
                    quantity = 0;
                } else {
                    switch (mode) {
                        case 0:
                        case 1:
                        case 5:
                            close();
                            return;
                        // Leaving buy or sell goes back to the main menu. These branches return
                        // before the shared panel = 10 at the end of the method, so panel stays -1
                        // here.
                        case 2:
                        case 3:
                            scrollOffset = 0;
                            scrollTick = 0;
                            mode = 0;
                            cursor = 0;
                            panel = -1;
                            core.dirtyFlags |= 1;
                            ui.repaint();
                            return;
                        // The view-only grid returns to the second menu rather than the main one.
                        case 4:
                            scrollOffset = 0;
                            scrollTick = 0;
                            mode = 1;
                            cursor = 0;
                            panel = -1;
                            core.dirtyFlags |= 1;
                            ui.repaint();
                            return;
                        case 6:
                            // skip the rest of the battle log
                            for (int j = 0; j < core.battleLog.size() / 2; j++) {
                                int[] entry = (int[]) core.battleLog.elementAt((j << 1) + 1);
                                entry[0] += 100000;
                            }
                            // Settles the outcome at once, in the same way as the end-of-playback
                            // branch at the top of this method, without waiting for playbackDone.
                            if (battleResult() == 1) {
                                MessageManager.of(core).show("Challenge fails, continue efforts", null, 2);
                            } else {
                                grantReward();
                            }
                            mode = 5;
                            ui.repaint();
                            return;
                        default:
                            break;
                    }
                }
                ui.repaint();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (mode) {
                    case 0:
                        switch (cursor) {
                            case 0:
                                // Buy mode sizes the grid from the loaded items array, while sell
                                // mode below takes its count from countItems(0).
                                mode = 2;
                                cursor = 0;
                                loadItems(1, 0);
                                itemCount = (short) items.length;
                                break;
                            case 1:
                                mode = 3;
                                cursor = 0;
                                loadItems(2, 10);
                                itemCount = countItems(0);
                                break;
                            case 2:
                                close();
                                return;
                        }
                        break;
                    case 1:
                        switch (cursor) {
                            case 0:
                                mode = 4;
                                cursor = 0;
                                loadItems(3, 0);
                                itemCount = (short) items.length;
                                break;
                            case 1:
                                close();
                                return;
                        }
                        break;
                    case 2:
                        if (dialogState == 0) {
                            // Unit price is divided by 1 + paidFlags[0], so it is halved once the
                            // discount card is owned. For example, 300 becomes 150, and odd prices
                            // round down.
                            i = itemPrice(items[cursor], 0) / (1 + ui.paidFlags[0]);
                            // Items whose field 3 is below 9 are bought one at a time with no
                            // dialog. Others go through the quantity dialog.
                            if (items[cursor][3] < 9) {
                                if (core.inventory.money >= i) {
                                    // Money is taken only after addToBag accepts the item. If it
                                    // refuses, nothing is charged and this branch shows no
                                    // message.
                                    if (addToBag(items[cursor], 1)) {
                                        core.inventory.money -= i;
                                        MessageManager.of(core).show(new StringBuffer("Purchased Successfully").append(itemName(cursor, 0)).toString(), null, 2);
                                    }
                                } else {
                                    MessageManager.of(core).show(core.strings[85], null, 2);
                                }
                            } else {
                                // Caps the purchase so owned plus bought stays within 99. With 99
                                // already owned, maxChoice is 0 and the purchase is refused with a
                                // message.
                                maxChoice = (byte) (99 - ownedCount(items[cursor][0], items[cursor][1]));
                                if (maxChoice == 0) {
                                    MessageManager.of(core).show(new StringBuffer(core.strings[40]).append("Can not buy").toString(), null, 2);
                                } else {
                                    dialogState = 1;
                                }
                            }
                        } else if (dialogState == 1) {
                            // Total cost is unit price times quantity + 1. For example, a
                            // discounted unit of 150 with quantity 2 costs 450.
                            i = itemPrice(items[cursor], 0) / (1 + ui.paidFlags[0]);
                            if (core.inventory.money >= i * (quantity + 1)) {
                                if (addToBag(items[cursor], quantity + 1)) {
                                    core.inventory.money -= i * (quantity + 1);
                                    MessageManager.of(core).show(new StringBuffer("Purchased Successfully").append(itemName(cursor, 0)).toString(), null, 2);
                                    // The dialog closes only on success. If addToBag refuses
                                    // despite enough money, the dialog stays open.
                                    dialogState = 0;
                                    quantity = 0;
                                }
                            } else {
                                MessageManager.of(core).show(core.strings[85], null, 2);
                                dialogState = 0;
                                quantity = 0;
                            }
                        }
                        break;
                    case 3:
                        if (dialogState == 0) {
                            // Guarded because the sell list is reloaded after every sale and can
                            // shrink below the cursor.
                            if ((items != null) && (cursor < items.length)) {
                                if (items[cursor][3] < 9) {
                                    // A sale returns a tenth of itemPrice, rounded down. For
                                    // example, 305 gives 30. Money is then capped at 999999.
                                    i = itemPrice(items[cursor], 0);
                                    core.inventory.money += i / 10;
                                    if (core.inventory.money > 999999) {
                                        core.inventory.money = 999999;
                                    }
                                    // Flags 2 and 3 are set on every sale, in both the single and
                                    // the quantity branch.
                                    core.setFlag(2, true);
                                    core.setFlag(3, true);
                                    // The third argument is the count change: -1 here and
                                    // -(quantity + 1) in the dialog branch. The remaining item
                                    // fields are passed so the exact entry is matched.
                                    removeItem(items[cursor][0], items[cursor][3], -1, items[cursor][1], items[cursor][4], items[cursor][5], items[cursor][6], items[cursor][7], items[cursor][8], items[cursor][9]);
                                    MessageManager.of(core).show(new StringBuffer(core.strings[86]).append(i / 10).toString(), null, 2);
                                    // Reloads the sell list so the grid reflects the removal.
                                    loadItems(2, 10);
                                    scrollOffset = 0;
                                    scrollTick = 0;
                                } else {
                                    // For stackable items, the sell quantity can go up to the
                                    // whole owned count.
                                    maxChoice = ownedCount(items[cursor][0], items[cursor][1]);
                                    dialogState = 2;
                                }
                            }
                        } else if (dialogState == 2) {
                            i = itemPrice(items[cursor], 0);
                            // The tenth is taken per unit before multiplying. For example, price
                            // 305 with 3 units pays 30 × 3 = 90, not 91.
                            core.inventory.money += i / 10 * (quantity + 1);
                            if (core.inventory.money > 999999) {
                                core.inventory.money = 999999;
                            }
                            core.setFlag(2, true);
                            core.setFlag(3, true);
                            removeItem(items[cursor][0], items[cursor][3], -(quantity + 1), items[cursor][1], items[cursor][4], items[cursor][5], items[cursor][6], items[cursor][7], items[cursor][8], items[cursor][9]);
                            MessageManager.of(core).show(new StringBuffer(core.strings[86]).append(i / 10 * (quantity + 1)).toString(), null, 2);
                            loadItems(2, 10);
                            scrollOffset = 0;
                            scrollTick = 0;
                            dialogState = 0;
                            quantity = 0;
                        }
                        break;
                    case 5:
                        // The challenge cost comes from challengeCosts, which was filled in the
                        // constructor.
                        i = challengeCosts[cursor];
                        // strings[85] is the same message used when buying fails for lack of
                        // money.
                        if (core.inventory.money >= i) {
                            core.inventory.money -= i;
                            int[] stats = new int[7];
                            // Parses fields 2 to 8 of the chosen row into the seven monster stats,
                            // splitting the row again on each pass.
                            for (int k = 0; k < 7; k++) {
                                stats[k] = Integer.parseInt(TextUtil.split(rows[cursor], '|')[(k + 2)]);
                            }
                            // Current and maximum HP both start from the row's HP field.
                            monsterHp = (monsterMaxHp = stats[0]);
                            monsterAttack = stats[1];
                            monsterDefense = stats[2];
                            monsterSpeed = stats[3];
                            monsterDodge = stats[4];
                            monsterCrit = stats[5];
                            monsterSkillMask = stats[6];
                            // Resets the once-per-fight flags, so haste and dodge boost can fire
                            // again in a new challenge.
                            monsterHasted = false;
                            monsterDodgeBoosted = false;
                            // The pet fights with its own HP, and the monster with the row's first
                            // stat. petAttack() subtracts from monsterHp, and monsterAttack() from
                            // petHp.
                            petHp = (petMaxHp = core.pet.stats[1]);
                            // Pet attack is attributes[10] plus twice attributes[7]. For example,
                            // 40 and 15 give 70.
                            petAttack = (core.pet.attributes[10] + (core.pet.attributes[7] << 1));
                            petDefense = (core.pet.attributes[12] + core.pet.attributes[8] + core.pet.attributes[9]);
                            petSpeed = core.pet.attributes[8];
                            // attributes[8] feeds speed, defense, dodge and crit. For example, a
                            // value of 84 adds 84 / 28 = 3 points to both dodge and crit chance.
                            petDodgeChance = (core.pet.rates[1] + core.pet.attributes[8] / 28);
                            petCritChance = (core.pet.critRate + core.pet.attributes[8] / 28 + core.pet.attributes[24] / 14 + core.pet.rates[0]);
                            petSkillMask = 0;
                            // Sets bit k of petSkillMask when inventory skill k + 12 has a
                            // positive count. The switch adds 1 << k, so owning skills 12 and 14
                            // gives mask 1 + 4 = 5.
                            for (int k = 0; k < 6; k++) {
                                if (core.inventory.skills[(k + 12)][1] > 0) {
                                    switch (k) {
                                        case 0:
                                            petSkillMask++;
                                            break;
                                        case 1:
                                            petSkillMask += 2;
                                            break;
                                        case 2:
                                            petSkillMask += 4;
                                            break;
                                        case 3:
                                            petSkillMask += 8;
                                            break;
                                        case 4:
                                            petSkillMask += 16;
                                            break;
                                        case 5:
                                            petSkillMask += 32;
                                    }
                                }
                            }
                            // Clears the log before simulating so the replay shows only this
                            // fight. runBattle finishes the whole fight before mode 6 is first
                            // painted.
                            core.battleLog.removeAllElements();
                            playbackDone = false;
                            mode = 6;
                            runBattle();
                            // Two closing lines are appended after the fight, so the replayed log
                            // always ends with the outcome.
                            if (battleResult() == 1) {
                                // battleResult() returns 1 when petHp reaches zero: the pixy
                                // lost.
                                addBattleLog("Pixy Death", petHp, monsterHp);
                                addBattleLog("Pixychallenge fails", petHp, monsterHp);
                            } else {
                                // Result 2 means monsterHp reached zero and the pet won.
                                addBattleLog("Monster Death", petHp, monsterHp);
                                addBattleLog("Pixy successful challenge.", petHp, monsterHp);
                            }
                        } else {
                            MessageManager.of(core).show(core.strings[85], null, 2);
                        }
                        break;
                }
                ui.repaint();
                break;
            case Canvas.KEY_NUM0:
                // The discount card is offered only in buy mode. Once paidFlags[0] is 1, the
                // divisor 1 + paidFlags[0] halves every later buy price, both in onKey and in
                // paint.
                if (mode == 2) {
                    if (ui.paidFlags[0] == 1) {
                        MessageManager.of(core).show("Has purchased a discount card", null, 2);
                    } else if (ConfirmDialog.purchase(MainMIDlet.instance, ui,
                            "Immediate access to discount cards, so you half to buy equipment, enchants, syrup, refined stone, only information costs $ 2.",
                            "147", "10", "07", "01", 20)) {
                        // The card is recorded and the flag set only when ConfirmDialog.purchase
                        // returns true. The card dialog is then opened and its reference dropped.
                        ConfirmDialog.record("07", 0);
                        ui.paidFlags[0] = 1;
                        cardDialog = new CardDialog(core);
                        cardDialog.open();
                        cardDialog = null;
                    }
                }
                ui.repaint();
                break;
        }
        // Any key that reaches this point, handled or not, leaves panel at 10 and requests a
        // repaint through bit 1 of dirtyFlags.
        panel = 10;
        core.dirtyFlags |= 1;
    }

    /**
     * Scans the inventory array for the slot whose index equals id and returns its count field
     * [2]. It returns 0 when id is out of range. kind 3 reads specialItems, and every other kind
     * reads stackItems. The count is truncated to a byte.
     */
    private byte ownedCount(int id, int kind) {
        byte count = 0;
        if (kind == 3) {
            for (int i = 0; i < core.inventory.specialItems.length; i++) {
                if (i == id) {
                    count = (byte) core.inventory.specialItems[i][2];
                }
            }
        } else {
            for (int i = 0; i < core.inventory.stackItems.length; i++) {
                if (i == id) {
                    count = (byte) core.inventory.stackItems[i][2];
                }
            }
        }
        return count;
    }
    
    /**
     * Returns the first '/'-separated part of the item's name field, read from the table chosen by
     * items[idx][1]: 3 special, 2 orb (offset by orbBase), 1 book, 0 equipment. It returns an
     * empty string outside modes 2 to 4 or when idx is out of range.
     */
    private String itemName(int idx, int type)
    {
        // One-element array used as the out-parameter that readField fills.
        String[] nm = { "" };

        if (((mode == 2) || (mode == 3) || (mode == 4)) && (items != null) && (idx < items.length)) {
            if (items[idx][1] == 3) {
                TextUtil.readField(ui.specialTable, items[idx][0], 0, 0, nm, false);
                nm[0] = TextUtil.split(nm[0], '/')[0];
            } else if (items[idx][1] == 2) {
                TextUtil.readField(ui.orbTable, items[idx][0] - core.inventory.orbBase, 0, 0, nm, false);
                nm[0] = TextUtil.split(nm[0], '/')[0];
            } else if (items[idx][1] == 1) {
                TextUtil.readField(ui.bookTable, items[idx][0], 0, 0, nm, false);
                nm[0] = TextUtil.split(nm[0], '/')[0];
            } else if (items[idx][1] == 0) {
                TextUtil.readField(ui.equipTable, items[idx][0], 0, 0, nm, false);
                nm[0] = TextUtil.split(nm[0], '/')[0];
                // The "Excellent" prefix is added before "+n", so the refine level ends up first,
                // for example "+3Excellent" followed by the name.
                if (items[idx][9] > 0) {
                    nm[0] = new StringBuffer("Excellent").append(nm[0]).toString();
                }
                if (items[idx][8] > 0) {
                    nm[0] = new StringBuffer("+").append(items[idx][8]).append(nm[0]).toString();
                }
            }
        }
        return nm[0];
    }

    /**
     * Repeats rounds until battleResult is non-zero. The faster side acts first, and ties go to
     * the pet. A side with more than double the other's speed attacks twice. For example, pet
     * speed 50 against monster speed 20 gives two pet attacks and then one monster attack each
     * round. Each action is followed by a result check, so the fight stops on the action that ends
     * it.
     */
    private void runBattle() {
        do {
            if (battleResult() == 0) {
                if (petSpeed >= monsterSpeed) {
                    petAttack();
                    if (battleResult() > 0) {
                        return;
                    }
                    // The extra attack compares against the monster's current speed, which the
                    // haste skill can double in the middle of the fight.
                    if (petSpeed > (monsterSpeed << 1)) {
                        petAttack();
                        if (battleResult() > 0) {
                            return;
                        }
                    }
                    monsterAttack();
                    if (battleResult() > 0) {
                        return;
                    }
                    // Starts the next round. The loop's closing break is reached only once
                    // battleResult is non-zero.
                    continue;
                } else {
                    monsterAttack();
                    if (battleResult() <= 0) {
                        // The slower pet faces a second monster attack only when the monster is
                        // more than twice as fast.
                        if (monsterSpeed > (petSpeed << 1)) {
                            monsterAttack();
                            if (battleResult() > 0) {
                                return;
                            }
                        }
                        petAttack();
                        if (battleResult() <= 0)
                            continue;
                    }
                }
            }
            break;
        } while (true);
    }

    /**
     * Rolls each set bit of petSkillMask from bit 0 to bit 5 with a 20-in-100 chance, and the
     * first success picks skill i + 1, so lower bits take priority. Skill damage scales (petAttack
     * − monsterDefense): ×1.2 for types 1 and 4, ×1.5 for types 2 and 5, ×2.0 for types 3 and 6. A
     * crit then doubles it, and a negative result is clamped to 0.
     */
    private void petAttack() {
        int attackType = 0;
        for (int i = 0; i < 6; i++) {
            if (((petSkillMask >> i & 1) == 1) && (core.random(100) < 20)) {
                attackType = i + 1;
                break;
            }
        }
        int damage = 0;
        String critText;
        switch (attackType) {
            case 0:
                // Only the plain attack can miss, with chance monsterDodge percent. Skill attacks
                // below always land.
                if (core.random(100) < 100 - monsterDodge) {
                    damage = petAttack - monsterDefense;
                    if (core.random(100) < petCritChance) {
                        damage <<= 1;
                        critText = "Crit";
                        System.out.println("Pixy crit");
                    } else {
                        critText = "";
                    }
                    // The clamp comes after the crit doubling, so a negative base stays at 0
                    // damage whether or not it crits.
                    if (damage < 0) {
                        damage = 0;
                    }
                    monsterHp -= damage;
                    if (monsterHp < 0) {
                        monsterHp = 0;
                    }
                    // Each hit adds two log lines, both carrying the HP values after the damage.
                    addBattleLog("Pixy attack", petHp, monsterHp);
                    addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                    System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                } else {
                    addBattleLog("Pixy attack misses", petHp, monsterHp);
                    System.out.println("Pixy not hit the monster");
                }
                break;
            case 1:
                // Integer arithmetic truncates the product. For example, a base of 41 gives 41 ×
                // 12 / 10 = 49, and a crit makes it 98.
                damage = (petAttack - monsterDefense) * 12 / 10;
                System.out.println("Pixy release thunder");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy thunder", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                break;
            case 2:
                damage = (petAttack - monsterDefense) * 15 / 10;
                System.out.println("Pixy release day penalty");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy curse", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                break;
            case 3:
                // The strongest multiplier. For example, attack 70 against defense 30 gives 40 × 2
                // = 80, or 160 on a crit.
                damage = (petAttack - monsterDefense) * 20 / 10;
                System.out.println("Pixy release light burst");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy optical burst", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                break;
            case 4:
                damage = (petAttack - monsterDefense) * 12 / 10;
                System.out.println("Pixy release ice barbed");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy ice barbed", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                break;
            case 5:
                damage = (petAttack - monsterDefense) * 15 / 10;
                System.out.println("Pixy release Eater");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy Eater", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
                break;
            case 6:
                damage = (petAttack - monsterDefense) * 20 / 10;
                System.out.println("Pixy thunder burst release");
                if (core.random(100) < petCritChance) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Pixy crit");
                } else {
                    critText = "";
                }
                if (damage < 0) {
                    damage = 0;
                }
                monsterHp -= damage;
                if (monsterHp < 0) {
                    monsterHp = 0;
                }
                addBattleLog("Pixy mine explosion", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Strange blood =").append(monsterHp).toString());
        }
    }

    private void monsterAttack() {
        int attackType = 0;
        // Only bits 0..3 of monsterSkillMask are read, each with a 20% roll, in bit order. Bit 1
        // (haste) is skipped once monsterHasted is set, and bit 3 is skipped once monsterDodgeBoosted
        // is set, so each of those fires at most once per challenge.
        for (int i = 0; i < 4; i++) {
            if ((monsterSkillMask >> i & 1) == 1) {
                if ((i != 1) || (!monsterHasted)) {
                    if ((i != 3) || (!monsterDodgeBoosted)) {
                        if (core.random(100) < 20) {
                            attackType = i + 1;
                            break;
                        }
                    }
                }
            }
        }
        int damage = 0;
        String critText;
        // attackType maps bit 0 to the double-strength hit, bit 1 to haste, bit 2 to the heal and
        // bit 3 to the dodge boost. 0 is a plain attack.
        switch (attackType) {
            case 0:
                // The plain attack misses with petDodgeChance percent, and damage has a floor of
                // 20 before the crit. For example, attack 50 against defense 45 deals 20, or 40 on
                // a crit.
                if (core.random(100) < 100 - petDodgeChance) {
                    damage = monsterAttack - petDefense;
                    if (damage < 20) {
                        damage = 20;
                    }
                    if (core.random(100) < monsterCrit) {
                        damage <<= 1;
                        critText = "Crit";
                    } else {
                        critText = "";
                    }
                    petHp -= damage;
                    if (petHp < 0) {
                        petHp = 0;
                    }
                    addBattleLog("Monster Attack", petHp, monsterHp);
                    addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                    System.out.println(new StringBuffer("Pixy blood =").append(petHp).toString());
                } else {
                    addBattleLog("Monster attack misses", petHp, monsterHp);
                    System.out.println("Monsters do not hit pets");
                }
                break;
            case 1:
                // Doubles attack before subtracting defense. For example, attack 50 against
                // defense 45 gives 100 − 45 = 55, with the same floor of 20 and crit doubling.
                damage = (monsterAttack << 1) - petDefense;
                if (damage < 20) {
                    damage = 20;
                }
                System.out.println("Monster double attack");
                if (core.random(100) < monsterCrit) {
                    damage <<= 1;
                    critText = "Crit";
                    System.out.println("Monster crit");
                } else {
                    critText = "";
                }
                petHp -= damage;
                if (petHp < 0) {
                    petHp = 0;
                }
                addBattleLog("Use monster hit", petHp, monsterHp);
                addBattleLog(new StringBuffer("Create").append(damage).append("Point").append(critText).append("Harm").toString(), petHp, monsterHp);
                System.out.println(new StringBuffer("Pixy blood =").append(petHp).toString());
                break;
            case 2:
                // Doubling speed changes turn order in runBattle from the next round on. For
                // example, 30 against a pet speed of 40 becomes 60, so the monster moves first.
                monsterSpeed <<= 1;
                monsterHasted = true;
                addBattleLog("Monster use acceleration", petHp, monsterHp);
                addBattleLog("Speed \u200b\u200bboost", petHp, monsterHp);
                System.out.println("speed up");
                break;
            case 3:
                // Restores a tenth of monsterMaxHp, capped at the maximum. For example, max 95
                // restores 9.
                monsterHp += monsterMaxHp / 10;
                if (monsterHp > monsterMaxHp) {
                    monsterHp = monsterMaxHp;
                }
                addBattleLog("Monster use of therapeutic", petHp, monsterHp);
                addBattleLog("Recover 10% strength", petHp, monsterHp);
                System.out.println(new StringBuffer("Plus blood, strange blood =").append(monsterHp).toString());
                break;
            case 4:
                // Raising monsterDodge by 10 lowers the hit chance of later plain petAttack() calls by
                // 10 points. The flag stops it stacking.
                monsterDodge += 10;
                monsterDodgeBoosted = true;
                addBattleLog("Using smart monster", petHp, monsterHp);
                addBattleLog("Dodge enhance the value of", petHp, monsterHp);
                System.out.println("Plus dodge");
        }
    }

    /**
     * Returns 0 while both sides have HP, 1 when the pet is down and 2 when the monster is down.
     * runBattle and onKey both branch on it.
     */
    private int battleResult() {
        // petHp is tested first, so result 1 takes precedence if both were at 0.
        if (petHp <= 0) {
            return 1;
        }
        if (monsterHp <= 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Called after a won challenge, with cursor still on the challenged row because movement keys
     * do nothing in mode 6. It counts the win, sets flag 25, and adds the reward named by row
     * fields 9 (kind) and 10 (id). Kinds 1, 3, 5, 2 and 4 add equipment, a book item, a special
     * item, an orb and money. Any other kind adds nothing and shows the plain success message.
     */
    private void grantReward()
   {
     core.challengeWins += 1;
     core.setFlag(25, true);
     // Flag 26 is set only when the last row in the list is won.
     if (cursor == rows.length - 1) {
       core.setFlag(26, true);
     }
     Vector rewards = new Vector();
     String[] name = { "" };
     int rewardKind = Integer.parseInt(TextUtil.split(rows[cursor], '|')[9]);
     int rewardId = Integer.parseInt(TextUtil.split(rows[cursor], '|')[10]);
     // A quantity of 1 to 3, assuming random(3) returns 0 to 2. Equipment ignores it and always
     // gives one.
     int count = core.random(3) + 1;
     switch (rewardKind)
     {
     case 1: 
       core.inventory.addItem(rewardId, 0, 1, false);
       
       TextUtil.readField(core.ui.equipTable, rewardId, 0, 0, name, false);
       name[0] = TextUtil.split(name[0], '/')[0];
       rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(1).toString());
       

       break;
     case 3: 
       core.inventory.addItem(rewardId, 6, count, false);
       
       TextUtil.readField(core.ui.bookTable, rewardId, 0, 0, name, false);
       name[0] = TextUtil.split(name[0], '/')[0];
       rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(count).toString());
       
       break;
     case 5: 
       core.inventory.addItem(rewardId, 7, count, false);
       
       TextUtil.readField(core.ui.specialTable, rewardId, 0, 0, name, false);
       name[0] = TextUtil.split(name[0], '/')[0];
       rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(count).toString());
       
       break;
     case 2: 
       Vector orbs = new Vector();
       // Orb rewards pick a random orb index whose field 4 shares rewardId's tens digit. If
       // rewardId ends in 0, any units digit matches. Otherwise the units digit must match too. For
       // example, rewardId = 30 accepts values 30..39, while rewardId = 32 accepts only 32. If
       // nothing matches, nothing is added
       // and the plain success message shows.
       for (int m = 0; m <= ui.orbTable.size() / 2 - 2; m++)
       {
         int orbClass = TextUtil.readField(ui.orbTable, m, 4, 0, null, false);
         if (orbClass / 10 == rewardId / 10)
         {
           if (rewardId % 10 == 0) {
             orbs.addElement(String.valueOf(m));
           } else if (orbClass % 10 == rewardId % 10) {
             orbs.addElement(String.valueOf(m));
           }
         }
       }
       if (orbs.size() > 0)
       {
         // Matching orb indexes are stored as strings, and one is picked at random and parsed back
         // before being added.
         byte orb = (byte)Integer.parseInt(orbs.elementAt(core.random(orbs.size())).toString());
         
         core.inventory.addItem(orb, 5, count, false);
         
         TextUtil.readField(core.ui.orbTable, orb, 0, 0, name, false);
         name[0] = TextUtil.split(name[0], '/')[0];
         rewards.addElement(new StringBuffer().append(name[0]).append(" X").append(count).toString());
         
       }
       break;
     case 4: 
       // Money reward varies by -20..20 percent, assuming random(41) returns 0..40. For
       // example, rewardId = 500 gives 400..600, using integer division.
       int percent = core.random(41) - 20;
       // The amount is passed in the id position with kind 4. The same expression is reused for
       // the message, so the credited and displayed amounts agree.
       core.inventory.addItem(rewardId + rewardId * percent / 100, 4, 0, false);
         
       rewards.addElement(new StringBuffer("Money").append(rewardId + rewardId * percent / 100).toString()); 
     }
     // Builds the message from the first entry, with any further entries appended after commas. If
     // the chosen kind added nothing, only the plain success text is shown.
     if (rewards.size() > 0)
     {
       String second = "";
       String third = "";
       String first = rewards.elementAt(0).toString();
       if (rewards.size() > 1) {
         second = new StringBuffer(",").append(rewards.elementAt(1).toString()).toString();
       }
       if (rewards.size() > 2) {
         third = new StringBuffer(",").append(rewards.elementAt(2).toString()).toString();
       }
       MessageManager.of(core).show(new StringBuffer("Successful challenge to get").append(first).append(second).append(third).toString(), null, 2);
     }
     else
     {
       MessageManager.of(core).show("Successful challenge", null, 2);
     }
   }

    /**
     * Draws the active mode and then the shared cursor and soft key. It also updates state: it
     * rewraps and scrolls the description, sets visibleLines, and sets playbackDone when the
     * battle log has been fully shown. It clears dirtyFlags at the end.
     */
    final void paint(Graphics g) {
        int cursorX = -1;
        int cursorY = -1;
        int barWidth = 0;
        int petHpValue = 0;
        int monsterHpValue = 0;
        byte itemSpacing = layout[2];
        byte columnsPerRow = layout[0];

        int i;
        int j;
        switch (mode) {
            case 0:
            case 1:
                {
                    // The main menu draws labels strings[3] to strings[5], and the second menu
                    // uses labelOffset 3 to draw strings[6] and strings[7].
                    i = 3;
                    int labelOffset = 0;
                    if (mode == 1) {
                        i = 2;
                        labelOffset = 3;
                    }
                    // Centers a frame 106 pixels wide. For example, on a 240-pixel screen j is 67,
                    // and with three entries on a 320-pixel screen menuY is (320 − 81 − 12) / 2 =
                    // 113.
                    j = (TextUtil.screenWidth - 106) / 2;
                    short menuY = (short) ((TextUtil.screenHeight - i * 27 - 12) / 2);

                    ui.drawFrame(g, j, menuY, TextUtil.screenWidth - (j << 1), TextUtil.screenHeight - (menuY << 1) + 20,
                            16771517, 16, 16, 1, 5, 3);

                    for (int k = 0; k < i; k++) {
                        TextUtil.drawOutlinedText(core.strings[(k + 3 + labelOffset)], TextUtil.screenWidth / 2
                                - ui.font.stringWidth(core.strings[(k + 3 + labelOffset)]) / 2, menuY + 8 + k * 27 + 3, g, 5912108,
                                13669736, Graphics.TOP | Graphics.LEFT);
                        if (k == cursor) {
                            // Only the position is recorded here. The hand sprite is drawn after
                            // the switch, for modes below 2 only.
                            cursorX = TextUtil.screenWidth / 2 + 8;
                            cursorY = menuY + 8 + k * 27 + 10;
                        }
                    }
                    drawSoftKey(g, j + 5, TextUtil.screenHeight - menuY + 20, 3);
                }
                break;
            case 2:
            case 3:
            case 4:
                {
                    drawPanel(g, panel, 0);

                    short[] panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 2);

                    j = panelRect[0];
                    int jy = panelRect[1];
                    panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 3);

                    // The same rounded-up row count as in onKey, then clamped to layout[1] rows
                    // per page.
                    int k = itemCount / columnsPerRow
                            + (itemCount % columnsPerRow + (columnsPerRow - 1)) / columnsPerRow;

                    int marginX = (panelRect[0] - j - itemSpacing * (columnsPerRow - 1) - 16) / 2;
                    int startY = (panelRect[1] - jy - itemSpacing * (layout[1] - 1) - 16) / 2 - 10;

                    int totalRows = k;
                    if (k > layout[1]) {
                        totalRows = layout[1];
                    }
                    // Rounds the cursor down to the start of its page. With 14 cells per page,
                    // cursor 17 starts the page at 14.
                    int pageStart = cursor / (totalRows * columnsPerRow) * (totalRows * columnsPerRow);

                    int startX = j + marginX;
                    startY = jy + startY;
                    int index = 0;
                    int cellX = 0;
                    for (int row = 0; row < totalRows; row++) {
                        int col = 0;
                        while (col < columnsPerRow) {
                            index = col + row * columnsPerRow + pageStart;
                            cellX = startX + col * itemSpacing;
                            // The row loop stops at the last item, and the check after it stops
                            // further rows.
                            if (index >= itemCount)
                                break;
                            ui.drawSprite(g, ui.uiSprites, cellX + 8, startY + 8, 4, 4, null);

                            if ((items != null) && (index < items.length)) {
                                ui.drawSprite(g, ui.iconSprites, cellX + 1, startY + 1, 9, items[index][10], null);
                                if (mode == 3) {
                                    // Sell mode overlays the owned count, drawn five pixels
                                    // further left when it has two digits.
                                    if (items[index][2] > 9) {
                                        core.ui.drawDigits(g, cellX + 6, startY + 7, String.valueOf(items[index][2]),
                                                false, null, 6, 5);
                                    } else {
                                        core.ui.drawDigits(g, cellX + 11, startY + 7, String.valueOf(items[index][2]),
                                                false, null, 6, 5);
                                    }
                                }
                            }

                            if (index == cursor) {
                                cursorX = cellX + 8;
                                cursorY = startY + 8;
                            }
                            col++;
                        }
                        if (index >= itemCount) {
                            break;
                        }
                        startY += itemSpacing;
                    }
                    // The up arrow appears past the first page. The down arrow appears while the
                    // cursor is before the last page's start. For example, 30 items give a last
                    // page start of 29 / 14 × 14 = 28.
                    if (cursor >= totalRows * columnsPerRow) {
                        ui.drawSprite(g, ui.uiSprites, panelRect[0] - 11, jy + 13, 4, 2, null);
                    }
                    if (cursor < (itemCount - 1) / (totalRows * columnsPerRow)
                            * (totalRows * columnsPerRow)) {
                        ui.drawSprite(g, ui.uiSprites, panelRect[0] - 11, jy + 34, 4, 3, null);
                    }

                    if ((mode == 2) || (mode == 3) || (mode == 4)) {
                        ui.drawSprite(g, ui.iconSprites, j + 11, panelRect[1] - 24, 21, 0, null);

                        core.ui.drawDigits(g, j + 30, panelRect[1] - 19, String.valueOf(core.inventory.money),
                                false, null, 14, 6);

                        if (mode == 2) {
                            ui.drawSprite(g, ui.iconSprites, j + 118, panelRect[1] - 20, 16, 22, null);
                            ui.drawSprite(g, ui.iconSprites, j + 118, panelRect[1] - 20, 16, 26, null);
                        }
                    }

                    panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 6);

                    jy = panelRect[1];
                    panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 7);

                    int descTop = panelRect[1];
                    panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 4);

                    j = panelRect[0];
                    k = panelRect[1];
                    panelRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 5);

                    ui.drawSprite(g, ui.uiSprites, TextUtil.screenWidth / 2, k, 17, -1, null);

                    if ((items != null) && (cursor < items.length)) {
                        String name = itemName(cursor, 0);
                        int rarity = 0;
                        // Rarity is read from field 13 of the equipment or book table for kinds 0
                        // and 1, or from field 4 of the special table for kind 3. Orbs keep 0.
                        // Rarities above 6 leave the previous colour set.
                        if (items[cursor][1] < 2) {
                            rarity = TextUtil.readField(items[cursor][1] == 0 ? ui.equipTable : ui.bookTable,
                                    items[cursor][0], 13, 0, null, false);
                        }
                        if (items[cursor][1] == 3) {
                            rarity = TextUtil.readField(ui.specialTable, items[cursor][0], 4, 0, null, false);
                        }

                        switch (rarity) {
                            case 0:
                            case 1:
                                g.setColor(0);
                                break;
                            case 2:
                                g.setColor(444697);
                                break;
                            case 3:
                                g.setColor(5679871);
                                break;
                            case 4:
                                g.setColor(12648664);
                                break;
                            case 5:
                                g.setColor(16339479);
                                break;
                            case 6:
                                g.setColor(16711680);
                        }

                        g.drawString(name, TextUtil.screenWidth / 2, jy + 2, Graphics.TOP | Graphics.HCENTER);
                    }

                    if ((mode == 2) || (mode == 3) || (mode == 4)) {
                        if ((items != null) && (cursor < items.length)) {
                            g.setColor(0);
                            int price = itemPrice(items[cursor], 0);
                            // The displayed price follows the same rules as onKey: halved with the
                            // card when buying, a tenth when selling, full price in view-only
                            // mode.
                            if (mode == 2) {
                                price /= 1 + ui.paidFlags[0];
                            }
                            if (mode == 3) {
                                price /= 10;
                            }
                            String priceText = new StringBuffer("Price:").append(price).append("\n").toString();
                            String details = "";
                            // Items whose field 3 is 1 list their enchant: field 4 picks a name
                            // from bookTable at enchantBase + field 4 − 1, or "No" when field 4 is
                            // 0.
                            if (items[cursor][3] == 1) {
                                String[] enchant = { "" };
                                if (items[cursor][4] > 0) {
                                    TextUtil.readField(ui.bookTable, items[cursor][4] + core.inventory.enchantBase - 1, 0, 0, enchant, false);
                                    enchant[0] = TextUtil.split(enchant[0], '/')[1];
                                } else {
                                    enchant[0] = "No";
                                }
                                details = new StringBuffer(details).append("Enchant:").append(enchant[0]).toString();
                            }
                            if (items[cursor][3] < 9) {
                                // Hole n's gem is read from item field 5 + n and looked up at
                                // gemBase + value − 1. Empty holes show "No".
                                byte holes = holeCount(items[cursor][0]);
                                if (holes > 0) {
                                    for (int hole = 0; hole < holes; hole++) {
                                        String[] gem = { "" };
                                        if (items[cursor][hole + 5] > 0) {
                                            TextUtil.readField(ui.bookTable, items[cursor][hole + 5] + core.inventory.gemBase - 1, 0, 0, gem, false);
                                            gem[0] = TextUtil.split(gem[0], '/')[1];
                                        } else {
                                            gem[0] = "No";
                                        }
                                        details = new StringBuffer(details).append("Hole").append(hole + 1).append(":").append(gem[0]).toString();
                                    }
                                }
                            }
                            if (items[cursor][8] > 0) {
                                String refining = new StringBuffer(details).append("Refining: +").toString();
                                // The bonus is equipTable field 13 times the refine level, or
                                // times refineBonus(level) when field 3 is 1. That kind shows
                                // three times the value as Attack. For example, field 13 = 2 at
                                // level 4 on another kind shows 8 Defense.
                                int refineValue = TextUtil.readField(ui.equipTable, items[cursor][0], 13, 0, null, false) * (
                                        items[cursor][3] == 1 ? MD136Core.refineBonus(items[cursor][8]) : items[cursor][8]);

                                refining = new StringBuffer(refining).append(items[cursor][3] == 1 ? refineValue * 3 : refineValue).toString();
                                details = new StringBuffer(refining).append(items[cursor][3] == 1 ? "Attack" : "Defense").toString();
                            }

                            // item description: second field of the data entry, third for excellent equipment
                            String[] desc = { "" };
                            if (((mode == 2) || (mode == 3) || (mode == 4)) && (items != null) && (cursor < items.length)) {
                                if (items[cursor][1] == 3) {
                                    TextUtil.readField(ui.specialTable, items[cursor][0], 0, 0, desc, false);
                                    desc[0] = TextUtil.split(desc[0], '/')[1];
                                } else if (items[cursor][1] == 2) {
                                    TextUtil.readField(ui.orbTable, items[cursor][0] - core.inventory.orbBase, 0, 0, desc, false);
                                    desc[0] = TextUtil.split(desc[0], '/')[1];
                                } else if (items[cursor][1] == 1) {
                                    TextUtil.readField(ui.bookTable, items[cursor][0], 0, 0, desc, false);
                                    desc[0] = TextUtil.split(desc[0], '/')[1];
                                } else if (items[cursor][1] == 0) {
                                    if (items[cursor][9] > 0) {
                                        TextUtil.readField(ui.equipTable, items[cursor][0], 0, 0, desc, false);
                                        desc[0] = TextUtil.split(desc[0], '/')[2];
                                    } else {
                                        TextUtil.readField(ui.equipTable, items[cursor][0], 0, 0, desc, false);
                                        desc[0] = TextUtil.split(desc[0], '/')[1];
                                    }
                                }
                            }

                            // Price, description and details are concatenated and rewrapped on
                            // every frame to the box width minus 20.
                            wrappedLines = ui.wrapText(new StringBuffer(priceText).append(desc[0]).append(details).toString(),
                                    panelRect[0] - j - 20, false, 0, true);

                            // The clip keeps scrolled lines inside the description box.
                            g.setClip(TextUtil.screenWidth / 2 - (panelRect[0] - j) / 2 + 5, descTop + 2,
                                    panelRect[0] - j - 10, panelRect[1] - descTop - 5);

                            // Leftover height is split to center the lines. For example, a
                            // 70-pixel box with 16-pixel lines fits 4 lines, and the 6 pixels left
                            // over give an offset of 3.
                            visibleLines = (panelRect[1] - descTop) / ui.lineHeight;
                            int lLimit = panelRect[1] - k;
                            int lineOffset = panelRect[1] - descTop - ui.lineHeight * visibleLines;

                            lineOffset /= 2;

                            for (int line = 0; line < lLimit; line++) {
                                if (line >= wrappedLines.length) {
                                    break;
                                }
                                TextUtil.drawOutlinedText(wrappedLines[line], TextUtil.screenWidth / 2 - (panelRect[0] - j) / 2 + 10,
                                        descTop + lineOffset - scrollOffset, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                                lineOffset += ui.lineHeight;
                            }
                        }

                        // The text scrolls only when it has more lines than fit and no dialog is
                        // open. With lineHeight 16, scrollTick 1 to 16 pauses, ticks 17 to 32 move
                        // the text up one pixel per frame (one line in all), and tick 33 resets
                        // the cycle.
                        if ((wrappedLines.length > visibleLines) && (dialogState == 0)) {
                            scrollTick += 1;
                            if (scrollTick > ui.lineHeight) {
                                if (scrollTick <= ui.lineHeight << 1) {
                                    scrollOffset += 1;
                                } else {
                                    scrollTick = 0;
                                }
                            }
                            // Once the offset passes the hidden lines' height, (lines −
                            // visibleLines) × lineHeight, the text snaps back to the top.
                            if (scrollOffset > (wrappedLines.length - visibleLines) * ui.lineHeight) {
                                scrollTick = 0;
                                scrollOffset = 0;
                            }
                        }

                        if ((cursorX != -1) && (cursorY != -1)) {
                            // Alternates between sprite frames 11 and 12 every 4 ticks to blink
                            // the grid cursor.
                            int blink = core.ticks[0] / 4 % 2;

                            ui.drawSprite(g, ui.uiSprites, cursorX, cursorY, blink + 11, -1, null);
                        }
                    }

                    // The buy dialog shows the zero-based quantity as quantity + 1, with a total
                    // that uses the card discount, matching what onKey charges.
                    if (dialogState == 1) {
                        int x = 0;
                        int y = 0;
                        ui.drawFrame(g, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120,
                                16771517, 16, 16, 1, 5, 3);

                        x = TextUtil.screenWidth / 2 - 56 + 25;
                        y = TextUtil.screenHeight / 2 - 60 + 28;

                        ui.drawSprite(g, ui.uiSprites, x, y, 4, 4, null);
                        ui.drawSprite(g, ui.iconSprites, x - 7, y - 7, 9, items[cursor][10], null);
                        ui.drawSprite(g, ui.iconSprites, x + 15, y - 5, 6, 13, null);
                        // wobble cycles through 1 to 3, moving the two arrow sprites in and out
                        // around the count.
                        int wobble = core.ticks[0] / 2 % 3 + 1;
                        ui.drawSprite(g, ui.uiSprites, x + 41 - wobble, y, 4, 0, null);
                        ui.drawSprite(g, ui.uiSprites, x + 51 + wobble, y, 4, 1, null);
                        if (quantity + 1 > 9) {
                            core.ui.drawDigits(g, x + 42, y - 3, String.valueOf(quantity + 1),
                                    false, null, 14, 5);
                        } else {
                            core.ui.drawDigits(g, x + 44, y - 3, String.valueOf(quantity + 1),
                                    false, null, 14, 5);
                        }

                        TextUtil.drawOutlinedText("Price:", x - 7, y + 15, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                        ui.drawSprite(g, ui.iconSprites, x + 5, y + 16, 22, 13, null);

                        int netPrice = itemPrice(items[cursor], 0) / (1 + ui.paidFlags[0]);
                        core.ui.drawDigits(g, x + ui.font.stringWidth("Price:") - 7, y + 20,
                                String.valueOf(netPrice * (quantity + 1)), false,
                                null, 14, 6);

                        TextUtil.drawOutlinedText("Cash:", x - 7, y + 40, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                        ui.drawSprite(g, ui.iconSprites, x + 5, y + 41, 22, 14, null);
                        core.ui.drawDigits(g, x + ui.font.stringWidth("Cash:") - 7, y + 45, String.valueOf(core.inventory.money),
                                false, null, 14, 6);

                        drawSoftKey(g, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
                    }

                    // The sell dialog shows a tenth of the unit price times the count, truncated
                    // per unit just as the sale itself is.
                    if (dialogState == 2) {
                        int x = 0;
                        int y = 0;

                        ui.drawFrame(g, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120,
                                16771517, 16, 16, 1, 5, 3);

                        x = TextUtil.screenWidth / 2 - 56 + 25;
                        y = TextUtil.screenHeight / 2 - 60 + 28;

                        ui.drawSprite(g, ui.uiSprites, x, y, 4, 4, null);
                        ui.drawSprite(g, ui.iconSprites, x - 7, y - 7, 9, items[cursor][10], null);
                        ui.drawSprite(g, ui.iconSprites, x + 15, y - 5, 6, 13, null);
                        int wobble = core.ticks[0] / 2 % 3 + 1;
                        ui.drawSprite(g, ui.uiSprites, x + 41 - wobble, y, 4, 0, null);
                        ui.drawSprite(g, ui.uiSprites, x + 51 + wobble, y, 4, 1, null);
                        if (quantity + 1 > 9) {
                            core.ui.drawDigits(g, x + 42, y - 3, String.valueOf(quantity + 1), false, null, 14, 5);
                        } else {
                            core.ui.drawDigits(g, x + 44, y - 3, String.valueOf(quantity + 1), false, null, 14, 5);
                        }

                        TextUtil.drawOutlinedText("Price:", x - 7, y + 15, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                        ui.drawSprite(g, ui.iconSprites, x + 5, y + 16, 22, 13, null);

                        int unitPrice = itemPrice(items[cursor], 0);
                        core.ui.drawDigits(g, x + ui.font.stringWidth("Price:") - 7, y + 20, String.valueOf(unitPrice / 10 * (quantity + 1)), false, null, 14, 6);

                        TextUtil.drawOutlinedText("Cash:", x - 7, y + 40, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                        ui.drawSprite(g, ui.iconSprites, x + 5, y + 41, 22, 14, null);
                        core.ui.drawDigits(g, x + ui.font.stringWidth("Cash:") - 7, y + 45, String.valueOf(core.inventory.money), false, null, 14, 6);

                        drawSoftKey(g, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
                    }
                }
                break;
            case 5:
                {
                    drawPanel(g, panel, 1);
                    int x = 0;
                    int y = 0;

                    short[] listRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 2);

                    y = listRect[1];
                    x = listRect[0];
                    listRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 5);

                    int tx = 0;
                    int ty = 0;

                    // Shows six rows and scrolls so the cursor stays on the last visible slot. For
                    // example, cursor 8 gives offset 3, drawing rows 3 to 8 with the highlight in
                    // slot 5. The loop always reads six entries, up to index menuOffset + 5.
                    int menuOffset = 0;
                    if (cursor >= 6) {
                        menuOffset = cursor - 6 + 1;
                    }
                    TextUtil.drawOutlinedText("Money", x + 105, y + 2, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);

                    for (int k = 0; k < 6; k++) {
                        tx = 30;
                        ty = 22 + k * 25;
                        TextUtil.drawOutlinedText(challengeNames[(k + menuOffset)], x + tx, y + ty, g, 5912108, 13669736,
                                Graphics.TOP | Graphics.LEFT);

                        tx = 105;
                        ty = 27 + k * 25;
                        core.ui.drawDigits(g, x + tx, y + ty, String.valueOf(challengeCosts[(k + menuOffset)]), false, null, 14, 6);
                    }

                    tx = 98;
                    ty = 21 + 150;
                    ui.drawSprite(g, ui.iconSprites, x + tx, y + ty, 21, 0, null);
                    core.ui.drawDigits(g, x + tx + 17, y + ty + 5, String.valueOf(core.inventory.money), false, null, 14, 6);

                    tx = 10;
                    // The marker and the rounded highlight sit at slot min(cursor, 5), which
                    // matches the window's scroll.
                    ty = 31 + 25 * (cursor >= 6 ? 5 : cursor);
                    ui.drawSprite(g, ui.uiSprites, x + tx, y + ty, 4, 1, null);

                    g.setColor(11500362);
                    tx = 25;
                    ty = 21 + 25 * (cursor >= 6 ? 5 : cursor);
                    g.drawRoundRect(x + tx, y + ty, 125, ui.lineHeight, 10, 10);

                    // The up arrow appears once the list has scrolled. The down arrow appears
                    // unless the last row is selected.
                    if (cursor >= 6) {
                        ui.drawSprite(g, ui.uiSprites, (TextUtil.screenWidth >> 1) - 4, y + 8, 4, 2, null);
                    }

                    if (cursor != rows.length - 1) {
                        ui.drawSprite(g, ui.uiSprites, (TextUtil.screenWidth >> 1) - 4, listRect[1] + 4 - 22, 4, 3, null);
                    }
                }
                break;
            case 6:
                {
                    drawPanel(g, panel, 1);

                    short[] logRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 2);
                    int logY = logRect[1],
                    logX = logRect[0];

                    logRect = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 5);

                    int ty = 40;
                    // battle log holds pairs of (text, int[] {step, pet hp, opponent hp})
                    int startRow = 0;
                    // The step value of the first log pair sets the window. When it is 50 or more,
                    // startRow is step / 10 − 4. For example, step 73 shows rows 3 to 7.
                    int[] firstEntry = (int[]) core.battleLog.elementAt(1);
                    if (firstEntry[0] >= 50) {
                        startRow = firstEntry[0] / 10 - 5 + 1;
                    }
                    // When the window reaches the final five rows, or a short log is fully
                    // revealed, playback is complete, and playbackDone marks it for onKey to
                    // settle.
                    if ((startRow >= core.battleLog.size() / 2 - 5) && (core.battleLog.size() / 2 - 5 >= 0)) {
                        startRow = core.battleLog.size() / 2 - 5;
                        playbackDone = true;
                    }
                    // For a log of fewer than five pairs, playback is complete once step / 10 + 1
                    // reaches the pair count.
                    if ((core.battleLog.size() / 2 - 5 < 0) && (firstEntry[0] / 10 + 1 >= core.battleLog.size() / 2)) {
                        startRow = 0;
                        playbackDone = true;
                    }

                    int displayRows = 5;
                    for (int row = 0; row < displayRows; row++) {
                        // Stops drawing at the end of a log shorter than the five-row window.
                        if ((displayRows > core.battleLog.size() / 2) && (row == core.battleLog.size() / 2)) {
                            break;
                        }
                        int[] entry = (int[]) core.battleLog.elementAt(((row + startRow) << 1) + 1);
                        // A row's text is drawn only once its own step value reaches row × 10. The
                        // skip in onKey adds 100000 so that every row passes.
                        if (entry[0] >= (row + startRow) * 10) {
                            TextUtil.drawOutlinedText(core.battleLog.elementAt((row + startRow) << 1).toString(), TextUtil.screenWidth
                                    / 2 - (logRect[0] - logX) / 2 + 6, logY + ty + row * 25, g, 5912108,
                                    13669736, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The HP bars use the pair at index step / 10, clamped to the last pair, so
                    // they show the HP stored with that log line.
                    int lastShown = firstEntry[0] / 10;
                    if (lastShown >= core.battleLog.size() / 2 - 1) {
                        lastShown = core.battleLog.size() / 2 - 1;
                    }
                    int[] shownEntry = (int[]) core.battleLog.elementAt((lastShown << 1) + 1);
                    petHpValue = shownEntry[1];
                    monsterHpValue = shownEntry[2];
                    TextUtil.drawOutlinedText(challengeNames[cursor], logX + 105, logY + 10, g, 5912108, 13669736,
                            Graphics.TOP | Graphics.LEFT);

                    ui.drawSprite(g, ui.iconSprites, logX + 25, logY + 15, 16, 2, null);
                    // Scales HP to a bar of up to 55 pixels. For example, 40 of 100 HP fills 22
                    // pixels.
                    barWidth = monsterHpValue * 55 / monsterMaxHp;

                    g.setColor(0);
                    g.drawRect(logX + 37, logY + 17, 56, 4);
                    g.setColor(16711680);
                    g.fillRect(logX + 38, logY + 18, barWidth, 3);
                    TextUtil.drawOutlinedText("Qiuqiu", logX + 30, logRect[1] - 30, g, 5912108,
                            13669736, Graphics.TOP | Graphics.LEFT);

                    ui.drawSprite(g, ui.iconSprites, logX + 70, logRect[1] - 25, 16, 2, null);
                    barWidth = petHpValue * 55 / petMaxHp;

                    g.setColor(0);
                    g.drawRect(logX + 82, logRect[1] - 23, 56, 4);
                    g.setColor(16711680);
                    g.fillRect(logX + 83, logRect[1] - 22, barWidth, 3);
                }
                break;
        }

        // The bobbing hand cursor is drawn only in the two text menus. Grid modes draw their own
        // blinking cursor inside their branch.
        if (((cursorX != -1) && (cursorY != -1)) && (mode < 2)) {
            int wobble = core.ticks[0] / 2 % 3 + 1;
            ui.drawSprite(g, ui.iconSprites, cursorX + wobble, cursorY + wobble, 5, 2, null);
        }

        if (mode >= 2) {
            short[] softKey = ui.getRect(null, ui.layoutRects, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, panel, 1);

            // Mode 6 draws soft key variant 2, and every other mode from 2 up draws variant 3.
            if (mode == 6) {
                drawSoftKey(g, TextUtil.screenWidth - softKey[0], softKey[1], 2);
            } else {
                drawSoftKey(g, TextUtil.screenWidth - softKey[0], softKey[1], 3);
            }
        }
        // Clears all dirty flags after each paint. onKey sets bit 1 again to request the next
        // redraw.
        core.dirtyFlags = 0;
    }

}
