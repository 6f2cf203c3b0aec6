/*
 * Runs the menus, event queue, saved progress, status ticker and tones that sit around the ride.
 * Menus live in flat int arrays, six ints per entry, filled from data tables by init. Navigation
 * keeps a stack of menu ids, and a screen state picks between boot, menu, ride and loading.
 * Callers post type/param pairs through queueEvent, and update drains them with flushEvents both
 * before and after it reads keys. Stats, best results and ghost replays sit in static arrays that
 * save writes to one record store: record 1 holds stats then bests, and record 2+i holds stage i's
 * ghost.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Menus, navigation, events, progress and sound around the ride. A menu is defined by table
 * MENU_TABLE + id: row 0 = title text, flags (1 = drawn over the ride); every other row is an
 * entry: label text, action, param, condition, icon, hide (1 = hidden while the condition fails,
 * otherwise shown locked). Actions below 9 are built in (see runAction), the others go to
 * GameController.handleCommand.
 */
public final class Engine {

    /**
     * Counts the menus entered during one flushEvents call; it is reset to 0 at the start of each
     * call, so with two calls per update it reflects only the latest pass.
     */
    public static int menusEntered;
    /**
     * Title font height plus 6, set in init; menu bodies start below it and overlay panels reserve
     * it for the title.
     */
    public static int topBarHeight;

    /**
     * Entry fields, in order: 0 label, 1 action, 2 param, 3 condition, 4 icon (-1 for none), 5
     * hide flag. MENUS bounds the menu ids and ENTRIES the entries per menu.
     */
    static final int MENUS = 48, ENTRIES = 50, W = 6;
    /**
     * Table ids are MENU_TABLE + menu id, and ITEM_TABLE holds the soft-key rows. LOCK is the
     * sprite drawn beside a disabled entry that has no icon of its own.
     */
    static final int MENU_TABLE = 500, ITEM_TABLE = 549, MAIN = 41, PAUSE = 40, LOCK = 114;
    /**
     * MENU means the top of the stack is showing. BOOT makes the next update push the start menu.
     * getState returns RIDE and LOADING as they are.
     */
    static final int BOOT = 0, MENU = -1, RIDE = 8, LOADING = 205;
    /**
     * STATS ints and then STAGES ints make up record 1, which is 79 ints or 316 bytes.
     */
    static final int STATS = 32, STAGES = 47;
    /**
     * Soft-key item rows passed to GameCore.setSoftKeys for the menu's two keys.
     */
    private static final int SELECT = 0, BACK = 1;

    /**
     * A menu's row is allocated on its first addSlot with room for ENTRIES*W ints; menus without
     * entries keep null.
     */
    private static int[][] entries = new int[MENUS][];
    private static final int[] count = new int[MENUS];
    static final int[] title = new int[MENUS];
    private static final int[] flags = new int[MENUS];
    /**
     * Selected entry per menu; fixCursor moves it onto a selectable entry whenever the menu is
     * entered.
     */
    static final int[] cursor = new int[MENUS];
    /**
     * First entry drawn; draw lowers or raises it so the cursor's entry ends above the footer.
     */
    private static final int[] scroll = new int[MENUS];
    /**
     * Menu id that back() returns to if it is still on the stack; a value of 0 or below means a
     * plain one-step pop.
     */
    private static final int[] backTo = new int[MENUS];
    /**
     * Menu ids, bottom first; only the first depth slots count, and top() reads stack[depth-1].
     */
    private static final int[] stack = new int[16];
    private static int depth;
    private static int screen = BOOT;
    /**
     * -1 lets draw compute the body's y; any value of 0 or more is used as is until the next enter
     * clears it.
     */
    private static int yOffset = -1;

    /**
     * Holds type/param pairs, so at most 16 events wait at once; further ones are dropped.
     */
    private static final int[] queue = new int[32];
    private static int queued;
    /**
     * Set by onHide and onShowCanvas and cleared by update, which acts on them on its own thread
     * of control.
     */
    private static volatile boolean hidden;
    private static volatile boolean shown;

    /**
     * Plain values, bit sets written by grantItem, and stat 7 holding the best career total.
     */
    static int[] stats = new int[STATS];
    static int[] best = new int[STAGES];
    static byte[][] ghosts = new byte[STAGES][];
    /**
     * Bit i marks stage i's ghost as changed since the last successful save; -1 marks all 47.
     */
    private static long ghostDirty;
    /**
     * Null after a failed open, in which case save returns at once and progress lives only in
     * memory.
     */
    private static RecordStore store;

    static String status;
    /**
     * Ticker x position; update moves it 2 pixels left per frame.
     */
    private static int statusX;

    private Engine() {
    }

    /** Builds the menus and soft-key items from data and reads the stored progress. */
    static void init() {
        // Each soft-key row packs its text id into two bytes, high then low, plus a third byte
        // from column 1; text 300 gives r[0]=1 and r[1]=44.
        int rows = ClipUtil.getHeight(ITEM_TABLE);
        GameCore.itemTable = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            byte[] r = GameCore.itemTable[i] = new byte[3];
            int text = ClipUtil.getTableValue(ITEM_TABLE, i, 0);
            r[0] = (byte) (text >> 8);
            r[1] = (byte) text;
            r[2] = (byte) ClipUtil.getTableValue(ITEM_TABLE, i, 1);
        }
        GameCore.softKeysHidden = false;
        topBarHeight = GameCore.getFontHeight(GameCore.titleFont) + 6;
        // Every menu is cleared, but only menus whose table holds shorts get a title, flags and
        // entries from rows 1 onward. Columns 4 and 5 then overwrite the icon and hide defaults
        // that addSlot wrote.
        for (int m = 0; m < MENUS; m++) {
            count[m] = 0;
            cursor[m] = scroll[m] = 0;
            backTo[m] = -1;
            int t = MENU_TABLE + m;
            if (ClipUtil.getItemType(t) == ClipUtil.SHORTS) {
                title[m] = ClipUtil.getTableValue(t, 0, 0);
                flags[m] = ClipUtil.getTableValue(t, 0, 1);
                for (int r = 1, n = ClipUtil.getHeight(t); r < n; r++) {
                    addSlot(m, ClipUtil.getTableValue(t, r, 0), ClipUtil.getTableValue(t, r, 1),
                            ClipUtil.getTableValue(t, r, 2), ClipUtil.getTableValue(t, r, 3));
                    set(m, count[m] - 1, 4, ClipUtil.getTableValue(t, r, 4));
                    set(m, count[m] - 1, 5, ClipUtil.getTableValue(t, r, 5));
                }
            }
        }
        // Starting at BOOT with an empty stack makes the first update push GameController's start
        // menu.
        depth = 0;
        screen = BOOT;
        queued = 0;
        // Runs after the menus are built, since a fresh start goes through clearProgress, which
        // calls into the game and saves.
        load();
    }

    static void onHide() {
        hidden = true;
    }

    static void onShowCanvas() {
        shown = true;
    }

    // --- progress ---------------------------------------------------------

    /** Reads the record store; a missing or short store starts fresh through resetProgress. */
    static void load() {
        // Needs record 1 plus one ghost record per stage, 48 records in all, or it starts fresh.
        // An exception nulls the store, and clearProgress then resets memory only, because save
        // skips a null store.
        try {
            store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() >= 1 + STAGES) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < STATS; i++) {
                    stats[i] = in.readInt();
                }
                for (int i = 0; i < STAGES; i++) {
                    best[i] = in.readInt();
                    byte[] g = store.getRecord(2 + i);
                    // save stores an empty record for a stage without a ghost, so an empty record
                    // reads back as null.
                    ghosts[i] = g != null && g.length > 0 ? g : null;
                }
                return;
            }
        } catch (Exception e) {
            store = null;
        }
        clearProgress();
    }

    /** Zeroes the whole store, lets the game set its defaults, and saves. */
    static void clearProgress() {
        // Fresh arrays, with every ghost bit dirty, so save rewrites each existing ghost record.
        // resetProgress runs before save so the game's defaults are the values written.
        stats = new int[STATS];
        best = new int[STAGES];
        ghosts = new byte[STAGES][];
        ghostDirty = -1L;
        GameController.resetProgress();
        save();
    }

    /**
     * Record 1 is added when the store is empty, which gives it id 1, and overwritten otherwise.
     * Missing ghost records are then appended in stage order so stage i lands at id 2+i, and
     * existing ones are rewritten only when their dirty bit is set. A failure skips the reset of
     * ghostDirty, so dirty ghosts are retried on the next save.
     */
    private static void save() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < STATS; i++) {
                out.writeInt(stats[i]);
            }
            for (int i = 0; i < STAGES; i++) {
                out.writeInt(best[i]);
            }
            byte[] b = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
            for (int i = 0; i < STAGES; i++) {
                byte[] g = ghosts[i] == null ? new byte[0] : ghosts[i];
                if (store.getNumRecords() < 2 + i) {
                    store.addRecord(g, 0, g.length);
                } else if ((ghostDirty & 1L << i) != 0) {
                    store.setRecord(2 + i, g, 0, g.length);
                }
            }
            ghostDirty = 0;
        } catch (Exception e) {
            // progress stays in memory
        }
    }

    public static int getStat(int index) {
        return stats[index];
    }

    public static void setStat(int index, int value) {
        stats[index] = value;
    }

    public static void grantItem(int kind, int index) {
        // kind is the first stat of a bit set: index>>5 picks the int and index&31 the bit. Kind
        // 10 with index 37 sets bit 5 of stats[11].
        stats[kind + (index >> 5)] |= 1 << (index & 31);
    }

    public static boolean hasEntry(int kind, int index) {
        return (stats[kind + (index >> 5)] & 1 << (index & 31)) != 0;
    }

    /** index -1: is any entry of the kind set. */
    public static boolean hasItemIn(int kind, int index) {
        // With index below 0, only stats[kind], which holds bits 0 to 31, is tested.
        return index < 0 ? stats[kind] != 0 : hasEntry(kind, index);
    }

    /** Best result stored for the stage; 0 = none. */
    public static int getBest(int stage, int slot) {
        return best[stage];
    }

    /** Stored ghost replay of the stage, or null. */
    public static byte[] getGhost(int stage, int slot) {
        return ghosts[stage];
    }

    /** Submits a ranked result; true when it is the stage's new best (its replay becomes the ghost). */
    public static boolean submitResult(int stage, int result, byte[] replay, int direction) {
        // direction 1 keeps higher results and -1 keeps lower ones, because multiplying both sides
        // flips the comparison. With direction -1, best 5000 and result 4800, -4800 <= -5000 is
        // false, so 4800 becomes the best. A stored 0 means none, so the first result always wins,
        // and a tie never does.
        if (best[stage] != 0 && result * direction <= best[stage] * direction) {
            return false;
        }
        best[stage] = result;
        // A null replay updates the best but keeps the earlier ghost.
        if (replay != null) {
            ghosts[stage] = replay;
            ghostDirty |= 1L << stage;
        }
        save();
        return true;
    }

    /** Keeps the best career total in stat 7; true when it rose. */
    public static boolean checkBonus(int value) {
        // The new total is kept in memory only; it reaches the store on the next save.
        if (value <= stats[7]) {
            return false;
        }
        stats[7] = value;
        return true;
    }

    public static boolean tryAutoPlay() {
        return false;
    }

    /** Commits the progress to the record store. */
    public static void saveProgress() {
        save();
    }

    public static void stop() {
        save();
    }

    // --- menus --------------------------------------------------------------

    static int get(int m, int i, int k) {
        // Entry i of menu m occupies ints i*W to i*W+5, so entry 3 field 2 is index 20.
        return entries[m][i * W + k];
    }

    private static void set(int m, int i, int k, int v) {
        entries[m][i * W + k] = v;
    }

    public static void addSlot(int menu, int label, int action, int param, int condition) {
        // Appends at count[menu], with icon -1 and hide 0, so a new entry shows locked rather than
        // hidden when its condition fails.
        if (entries[menu] == null) {
            entries[menu] = new int[ENTRIES * W];
        }
        int i = count[menu]++;
        set(menu, i, 0, label);
        set(menu, i, 1, action);
        set(menu, i, 2, param);
        set(menu, i, 3, condition);
        set(menu, i, 4, -1);
        set(menu, i, 5, 0);
    }

    public static void resetSlot(int menu, int mode) {
        // Only the count and view are cleared; the old ints stay and are overwritten by later
        // addSlot calls.
        count[menu] = 0;
        cursor[menu] = scroll[menu] = 0;
    }

    /** Re-checks the entries after a change: the view scrolls back, the cursor stays if it can. */
    public static void resetSlots(int menu) {
        // fixCursor keeps the cursor only if it is still below the count and selectable.
        scroll[menu] = 0;
        fixCursor(menu);
    }

    public static int slotCount(int menu) {
        return count[menu];
    }

    public static int getSlotValue(int menu, int entry) {
        return get(menu, entry, 2);
    }

    public static int getSlotType(int menu, int entry) {
        return get(menu, entry, 1);
    }

    public static void setSlotValue(int menu, int entry, int value) {
        set(menu, entry, 2, value);
    }

    public static void setSlotIcon(int menu, int entry, int icon) {
        set(menu, entry, 4, icon);
    }

    /** Sets the menu's title text. */
    public static void setTitle(int menu, int value) {
        title[menu] = value;
    }

    /** Moves the cursor; -1 is ignored. */
    public static void setCursor(int menu, int entry) {
        if (entry >= 0) {
            cursor[menu] = entry;
        }
    }

    public static boolean isSlotEnabled(int menu, int entry) {
        // The entry's condition and param are passed to GameController.checkCondition.
        return GameController.checkCondition(get(menu, entry, 3), get(menu, entry, 2));
    }

    private static boolean isShown(int m, int i) {
        // Hide 0 shows the entry in every case; hide 1 shows it only while its condition holds.
        return get(m, i, 5) == 0 || isSlotEnabled(m, i);
    }

    private static boolean isSelectable(int m, int i) {
        // Action 0 marks a plain label, which the cursor skips.
        return get(m, i, 1) != 0 && isShown(m, i) && isSlotEnabled(m, i);
    }

    /** Index of the entry with the label, or -1. */
    public static int lookupItem(int menu, int label) {
        for (int i = 0; i < count[menu]; i++) {
            if (get(menu, i, 0) == label) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the entry with the param, or -1. */
    public static int findEntryByParam(int menu, int param) {
        for (int i = 0; i < count[menu]; i++) {
            if (get(menu, i, 2) == param) {
                return i;
            }
        }
        return -1;
    }

    /** Sets where the menu goes back to (a menu on the stack below it). */
    public static void setBackTo(int menu, int value) {
        backTo[menu] = value;
    }

    /** 1 when the current menu covers the screen, 0 when it is drawn over the ride. */
    public static int getFullScreenFlag() {
        // Bit 1 of row 0's flags marks a menu drawn over the ride.
        return (flags[top()] & 1) == 0 ? 1 : 0;
    }

    public static void setYOffset(int y) {
        yOffset = y;
    }

    /** Height of the menu's body plus the footer below it. */
    public static int getMenuHeight(int menu, int which) {
        // Starts from the margin between footerY and the screen bottom, then measures each entry
        // without drawing, with hidden ones adding 0.
        int h = GameCore.getHeight() - footerY();
        for (int i = 0; i < count[menu]; i++) {
            h += entryHeight(menu, i, null, 0);
        }
        return h;
    }

    public static int getTop() {
        return topBarHeight;
    }

    public static int getHeight(int menu, int which) {
        return getMenuHeight(menu, which);
    }

    public static int getCurrent() {
        return top();
    }

    /** The menu on top, the ride (8), the loading screen (205), or 0 before the first menu. */
    public static int getState() {
        return screen == MENU ? top() : screen;
    }

    private static int top() {
        // 0 while the stack is empty.
        return depth > 0 ? stack[depth - 1] : 0;
    }

    private static void fixCursor(int m) {
        int c = cursor[m];
        // A cursor past the end or on a label or locked entry jumps to the first selectable entry,
        // or to 0 if there is none.
        if (c >= count[m] || !isSelectable(m, c)) {
            cursor[m] = next(m, -1, 1);
        }
    }

    private static int next(int m, int from, int dir) {
        // Scans one way from from+dir and does not wrap. With entry 0 a label and the cursor on 1,
        // moving up finds nothing and returns 1.
        for (int i = from + dir; i >= 0 && i < count[m]; i += dir) {
            if (isSelectable(m, i)) {
                return i;
            }
        }
        return from < 0 ? 0 : from;
    }

    // --- events and navigation ---------------------------------------------

    /** 5 opens a menu on top, 6 and 7 switch to one, 8 starts the ride; 0 refreshes the menu; 9 and up run a command. */
    public static void queueEvent(int type, int param) {
        // The lock keeps a push from interleaving with flushEvents removing the head pair; since
        // queued is always even, the check leaves room for both ints.
        synchronized (queue) {
            if (queued < queue.length) {
                queue[queued++] = type;
                queue[queued++] = param;
            }
        }
    }

    public static void flushEvents() {
        menusEntered = 0;
        while (true) {
            int type, param;
            // The head pair is removed under the lock and handled outside it. A handler may
            // therefore queue more events, and they run in this same loop.
            synchronized (queue) {
                if (queued == 0) {
                    return;
                }
                type = queue[0];
                param = queue[1];
                System.arraycopy(queue, 2, queue, 0, queued -= 2);
            }
            if (type >= 9) {
                GameController.handleCommand(type, param);
            } else if (type == 8) {
                startRide();
            } else if (type == 0) {
                // Re-entering the top menu lets GameController.onEnterMenu rebuild it and
                // fixCursor recheck it; it is ignored outside menus.
                if (screen == MENU) {
                    enter(top(), top());
                }
            } else {
                int from = top();
                if (type == 5) {
                    // Type 5 pushes on top, but a popup opened from a popup replaces it.
                    if (isPopup(from) && isPopup(param)) {
                        depth--;
                    }
                } else if (onStack(param) >= 0) {
                    depth = onStack(param);
                } else {
                    // Otherwise the current menu is popped, popPostRun strips what lies below it,
                    // and the new menu takes its place.
                    depth--;
                    popPostRun();
                }
                push(param);
                // Leaving the ride clears input, so a key held in the ride does not act in the
                // menu.
                if (screen == RIDE) {
                    GameCore.resetInput();
                }
                screen = MENU;
                enter(param, from);
                menusEntered++;
            }
        }
    }

    private static boolean isPopup(int m) {
        // Menus 18 and 19 are popups: one replaces another, popPostRun strips them, and canGoBack
        // is false on them.
        return m == 18 || m == 19;
    }

    private static void popPostRun() {
        // Pops while the top is a popup, a menu the game disallows, or the pause menu, and stops
        // at the first menu that passes or at an empty stack.
        while (depth > 0 && (isPopup(top()) || !GameController.isActionAllowed(top()) || top() == PAUSE)) {
            depth--;
        }
    }

    /** Stack depth just above the menu, or -1 when it is not on the stack. */
    private static int onStack(int m) {
        for (int i = depth - 1; i >= 0; i--) {
            if (stack[i] == m) {
                return i;
            }
        }
        return -1;
    }

    private static void push(int m) {
        // A full stack overwrites its top slot, so depth never exceeds 16.
        if (depth == stack.length) {
            depth--;
        }
        stack[depth++] = m;
    }

    private static void enter(int m, int from) {
        // The game hook runs before fixCursor so any entries it rebuilds are what the cursor is
        // checked against.
        yOffset = -1;
        GameController.onEnterMenu(m, from);
        fixCursor(m);
        // Select is always offered; back only when canGoBack allows it.
        GameCore.setSoftKeys(SELECT, canGoBack() ? BACK : -1);
    }

    private static boolean canGoBack() {
        // Needs a menu below, or the pause menu, which back resumes from. Popups and disallowed
        // menus never allow it.
        return (depth > 1 || top() == PAUSE) && !isPopup(top()) && GameController.isActionAllowed(top());
    }

    private static void back() {
        int m = top();
        if (m == PAUSE) {
            resume();
            return;
        }
        // With stack [41,12,30] and backTo[30]=41, to is 0 and depth becomes 1, leaving 41 on top.
        // Without a target, one menu is popped but at least one remains.
        int to = backTo[m] > 0 ? onStack(backTo[m]) : -1;
        depth = to >= 0 ? to + 1 : Math.max(1, depth - 1);
        enter(top(), m);
    }

    public static void pushScreen(int id) {
        // Queues event 8, so the ride starts on the next flushEvents.
        queueEvent(8, -1);
    }

    private static void startRide() {
        // Strips popups, pause and disallowed menus before the stage loads.
        popPostRun();
        GameController.loadStage(true);
    }

    /** Shows the loading screen at once. */
    public static void setScreen(int id) {
        // Soft keys are cleared and the repaint is flushed so the new screen is drawn before the
        // caller goes on.
        screen = id;
        GameCore.setSoftKeys(-1, -1);
        GameCore.flushRepaint();
    }

    /** Loading is over: the ride shows. */
    public static void endLoading() {
        popPostRun();
        resume();
    }

    private static void resume() {
        // The pause menu is dropped only when it is on top; the menus under it stay for the next
        // menu event.
        if (top() == PAUSE) {
            depth--;
        }
        screen = RIDE;
        GameCore.resetInput();
        // The ride's two soft keys use item rows 6 and 20.
        GameCore.setSoftKeys(6, 20);
        GameController.onShow(true);
    }

    private static void pause() {
        // from is given as RIDE, so onEnterMenu can tell that the pause menu came from play.
        push(PAUSE);
        screen = MENU;
        GameCore.resetInput();
        enter(PAUSE, RIDE);
    }

    /** Opens the end-of-run menu over the ride. */
    public static void openMenuOverRide(int id, boolean value) {
        popPostRun();
        push(id);
        screen = MENU;
        GameCore.resetInput();
        enter(id, RIDE);
    }

    /**
     * Built-in actions: 1 toggles stat param, 2 resets progress, 3 goes back, 4 resumes the ride,
     * 5 restarts it, 6 leaves it for the menu, 7 exits.
     */
    private static void runAction(int action, int param) {
        switch (action) {
        case 1:
            // Toggles between 0 and 1, saves, and re-enters the menu so toggle labels pick up the
            // new text.
            stats[param] = stats[param] != 0 ? 0 : 1;
            save();
            enter(top(), top());
            return;
        case 2:
            clearProgress();
            back();
            return;
        case 3:
            back();
            return;
        case 4:
            resume();
            return;
        case 5:
            GameController.resetGame(true);
            return;
        case 6:
            // Pops the top menu and shows the one below with PAUSE as its source.
            depth--;
            screen = MENU;
            enter(top(), PAUSE);
            return;
        case 7:
            // Saves before clearing the running flag.
            stop();
            GameCore.running = false;
            return;
        default:
            GameController.handleCommand(action, param);
        }
    }

    public static void bind(int action, int option) {
        queueEvent(action, option);
    }

    public static void onOptionChanged() {
        // Event 0 re-enters the top menu on the next flush.
        queueEvent(0, 0);
    }

    // --- frame -----------------------------------------------------------

    public static void update() {
        // The first update pushes the start menu from the game.
        if (screen == BOOT) {
            push(GameController.getMenuIndex());
            screen = MENU;
            enter(top(), 0);
        }
        // A hidden canvas pauses a ride; in menus the flag is only cleared.
        if (hidden) {
            hidden = false;
            if (screen == RIDE) {
                pause();
            }
        }
        if (shown) {
            shown = false;
            if (screen == RIDE) {
                GameController.onShow(true);
            }
        }
        // Events queued since the last frame apply before keys are read, so input acts on the menu
        // now showing.
        flushEvents();
        // During the ride, bit 0x20000 pauses and bit 0x40000 restarts. In menus the same bits
        // select and go back.
        int keys = GameCore.takePendingKeys();
        if (screen == RIDE) {
            if ((keys & 0x20000) != 0) {
                pause();
            } else if ((keys & 0x40000) != 0) {
                GameController.resetGame(true);
            } else {
                GameController.update();
            }
        } else if (screen == MENU) {
            int m = top();
            int c = cursor[m];
            // Only one menu action runs per frame, and up and down take priority.
            if (GameCore.consumeUp()) {
                cursor[m] = next(m, c, -1);
            } else if (GameCore.consumeDown()) {
                cursor[m] = next(m, c, 1);
            } else if (GameCore.consumeLeft() && GameController.hasSideMenus(m)) {
                GameController.switchSideMenu(m, -1);
            } else if (GameCore.consumeRight() && GameController.hasSideMenus(m)) {
                GameController.switchSideMenu(m, 1);
            } else if ((GameCore.consumeFire() || (keys & 0x20000) != 0)
                    && c < count[m] && isSelectable(m, c)) {
                // The action and param of the entry run through runAction, which passes anything
                // it does not build in to handleCommand.
                runAction(get(m, c, 1), get(m, c, 2));
            } else if ((keys & 0x40000) != 0 && canGoBack()) {
                back();
            }
        }
        // Handles the events this frame's action queued, so a menu switch shows on this frame's
        // draw.
        flushEvents();
        // Advances the ticker every frame, whatever the screen.
        statusX -= 2;
    }

    public static void draw(Graphics g) {
        int w = GameCore.getWidth(), h = GameCore.getHeight();
        if (screen == RIDE) {
            GameController.render(g);
            return;
        }
        // BOOT and LOADING draw black, and the loading screen adds centred text.
        if (screen != MENU) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if (screen == LOADING) {
                GameCore.drawText(g, GameCore.boldFont, 0xFFFFFFFF, ClipUtil.getText(LOADING),
                        w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        int m = top();
        int y = topBarHeight + 4;
        // Overlay: the ride renders first, then a panel holds the title and body.
        if (getFullScreenFlag() == 0) {
            GameController.onShow(true);
            GameController.render(g);
            // Subtracting the footer margin leaves just the entries' total height.
            int body = getMenuHeight(m, 3) - (h - footerY());
            // Centres the body in the play area but never above the title bar: a play area of 200
            // and a body of 120 give y=40.
            y = Math.max(topBarHeight, (GameController.getPlayAreaHeight() - body) >> 1);
            g.setColor(0x500000);
            g.fillRect(4, y - topBarHeight, w - 8, body + topBarHeight + 4);
            GameCore.drawText(g, GameCore.titleFont, 0xFFFFFFFF, ClipUtil.getText(title[m]),
                    w >> 1, y - topBarHeight + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            GameController.renderBackground(g, m);
            GameCore.drawText(g, GameCore.titleFont, 0xFFFFFFFF, ClipUtil.getText(title[m]),
                    w >> 1, 3, Graphics.HCENTER | Graphics.TOP);
        }
        if (yOffset >= 0) {
            y = yOffset;
        }
        int bottom = footerY();
        int c = cursor[m];
        // Keeps scroll at or below the cursor, then drops entries off the top while the cursor's
        // entry would end past the footer. With y 24, bottom 200, 30-pixel entries and cursor 6,
        // scroll moves from 0 to 2.
        if (scroll[m] > c) {
            scroll[m] = c;
        }
        int used = 0;
        for (int i = scroll[m]; i <= c; i++) {
            used += entryHeight(m, i, null, 0);
        }
        while (scroll[m] < c && y + used > bottom) {
            used -= entryHeight(m, scroll[m]++, null, 0);
        }
        // Clips so a partly visible last entry is cut at the footer.
        g.setClip(0, y, w, bottom - y);
        for (int i = scroll[m]; i < count[m] && y < bottom; i++) {
            y += entryHeight(m, i, g, y);
        }
        g.setClip(0, 0, w, h);
        // Drawn after the clip is reset, so it can use the whole screen.
        GameController.drawMenuOverlay(g, m, cursor[m]);
    }

    private static int footerY() {
        // 4 pixels above the bottom line; entries stop here.
        return GameCore.getBottomLineY() - 4;
    }

    /**
     * Lays out (and with g, draws) one entry: its icon at the left, its label wrapped and
     * centred; a text icon is drawn as more lines. Returns its height.
     */
    private static int entryHeight(int m, int i, Graphics g, int y) {
        // Called with a null Graphics for measuring, so every layout rule here also shapes heights
        // in getMenuHeight and scrolling.
        if (!isShown(m, i)) {
            return 0;
        }
        int w = GameCore.getWidth();
        int action = get(m, i, 1);
        int label = get(m, i, 0);
        int icon = get(m, i, 4);
        Font font = action == 0 ? GameCore.smallFont : GameCore.boldFont;
        // Toggle entries fill their label's argument with text 144 or 145, depending on the stat
        // that param names.
        if (action == 1) {
            ClipUtil.setTextArg(label, ClipUtil.getText(stats[get(m, i, 2)] != 0 ? 144 : 145));
        }
        String text = label < 0 ? "" : ClipUtil.getText(label);
        // An icon that is a text item becomes an extra line in the small font instead of a sprite.
        if (icon >= 0 && ClipUtil.getItemType(icon) == ClipUtil.TEXT) {
            text = text.length() == 0 ? ClipUtil.getText(icon) : text + "\n" + ClipUtil.getText(icon);
            font = GameCore.smallFont;
            icon = -1;
        }
        // An entry with neither text nor icon takes no space.
        if (text.length() == 0 && icon < 0) {
            return 0;
        }
        boolean on = isSlotEnabled(m, i);
        // A disabled entry without its own icon shows the lock sprite.
        if (!on && icon < 0) {
            icon = LOCK;
        }
        int iconH = icon >= 0 ? ClipUtil.getHeight(icon) : 0;
        int lines = wrap(null, text, font, w - 16, 0, 0);
        // The taller of the text block and the icon, plus 2; the text is centred vertically within
        // it.
        int h = Math.max(lines * font.getHeight(), iconH) + 2;
        if (g != null) {
            // Only the cursor's entry is highlighted, and never a label.
            if (i == cursor[m] && action != 0) {
                g.setColor(0xC06000);
                g.fillRect(4, y, w - 8, h);
            }
            if (icon >= 0) {
                GameCore.drawSpriteWithAnchor(icon, 6, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            // Disabled entries draw grey; wrapping uses the screen width minus 16.
            wrap(g, text, font, w - 16, on ? 0xFFFFFFFF : 0xFF909090, y + (h - lines * font.getHeight() >> 1));
        }
        return h;
    }

    /** Word-wraps text to width; with g, draws the lines centred from y. Returns the line count. */
    private static int wrap(Graphics g, String s, Font f, int width, int color, int y) {
        // Lines are centred on the screen's middle, whatever the width passed.
        int lines = 0;
        int start = 0, n = s.length();
        while (start < n) {
            int end = start, brk = -1;
            // Extends the line while the next character still fits and is not a newline,
            // remembering the last space seen.
            while (end < n && s.charAt(end) != '\n'
                    && GameCore.getSubstringWidth(s, start, end + 1 - start, f) <= width) {
                if (s.charAt(end) == ' ') {
                    brk = end;
                }
                end++;
            }
            // A line cut by width breaks at its last space after start. If not even one character
            // fits, one is taken anyway so the loop always advances. Width for 4 characters turns
            // "ab cd" into "ab" and "cd".
            if (end < n && s.charAt(end) != '\n' && brk > start) {
                end = brk;
            } else if (end == start) {
                end++;
            }
            if (g != null) {
                GameCore.drawText(g, f, color, s.substring(start, end), GameCore.getWidth() >> 1,
                        y + lines * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
            lines++;
            // Skips the newline or space at the break so the next line does not start with it.
            start = end < n && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    // --- status line and sound ---------------------------------------------

    /** The ride's status line (a stage rule); null clears it. */
    public static void setStatusText(String text) {
        status = text;
        // Restarts the ticker at the right edge.
        statusX = GameCore.getWidth();
    }

    /** Draws the status line at y as a ticker that runs from right to left. */
    public static void drawBanner(Graphics g, int color, int y) {
        if (status == null) {
            return;
        }
        int tw = GameCore.getStringWidth(status, GameCore.smallFont);
        // Once the text has fully left the left edge, it restarts at the right.
        if (statusX < -tw) {
            statusX = GameCore.getWidth();
        }
        GameCore.drawText(g, GameCore.smallFont, color, status, statusX, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** A short tone per game sound; a phone without sound just stays silent. */
    public static void playSound(int id) {
        try {
            // Note 60 is middle C, and each id above 41 adds 7 semitones, so id 43 plays note 74
            // for 120 ms at volume 60. A note outside MIDI's 0 to 127 range throws, and the catch
            // leaves it silent.
            Manager.playTone(60 + (id - 41) * 7, 120, 60);
        } catch (Throwable t) {
            // no sound device
        }
    }
}
