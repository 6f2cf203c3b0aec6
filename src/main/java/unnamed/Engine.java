package unnamed;

import javax.microedition.lcdui.Graphics;

/** Menus, navigation, events, progress and sound around the ride. */
public final class Engine {

    public static int pendingCount;
    public static int topBarHeight;

    private Engine() {
    }

    static void init() {
    }

    static void onHide() {
    }

    static void onShowCanvas() {
    }

    public static void playSound(int id) {
    }

    public static boolean hasItemIn(int kind, int index) {
        return false;
    }

    public static void setItemState(int a, int b) {
    }

    public static void queueEvent(int type, int param) {
    }

    public static void drawBanner(Graphics g, int x, int y) {
    }

    public static int getStat(int index) {
        return 0;
    }

    public static void setStat(int index, int value) {
    }

    public static void addSlot(int menu, int label, int action, int param, int condition) {
    }

    public static int getSlotValue(int menu, int entry) {
        return 0;
    }

    public static int lookupItem(int menu, int value) {
        return 0;
    }

    public static void resetSlot(int menu, int count) {
    }

    public static void setSlotLimit(int menu, int value) {
    }

    public static int slotCount(int menu) {
        return 0;
    }

    public static void setSlotIcon(int menu, int entry, int icon) {
    }

    public static void setSlotAt(int menu, int entry, int value) {
    }

    public static void setScreen(int id) {
    }

    public static void beginBatch() {
    }

    public static void endBatch() {
    }

    public static byte[] readSave(int stage, int slot) {
        return null;
    }

    public static void setStatusText(String text) {
    }

    public static void setFlag(int id, boolean value) {
    }

    public static void setSlot(int menu, int entry) {
    }

    public static boolean startLevel(int stage, int result, byte[] replay, int flags) {
        return false;
    }

    public static void grantItem(int kind, int index) {
    }

    public static boolean hasEntry(int kind, int index) {
        return false;
    }

    public static int getCount(int stage, int slot) {
        return 0;
    }

    public static void pushScreen(int id) {
    }

    public static void flushEvents() {
    }

    public static boolean checkBonus(int value) {
        return false;
    }

    public static boolean tryAutoPlay() {
        return false;
    }

    public static int getAdjusted(int a, int b) {
        return 0;
    }

    public static int getState() {
        return 0;
    }

    public static void resetSlots(int menu) {
    }

    public static boolean isSlotEnabled(int menu, int entry) {
        return false;
    }

    public static int getSlotType(int menu, int entry) {
        return 0;
    }

    public static int getSlotCount2() {
        return 0;
    }

    public static void setYOffset(int y) {
    }

    public static int getOffset(int menu, int entry) {
        return 0;
    }

    public static int getTop() {
        return 0;
    }

    public static int getHeight(int menu, int entry) {
        return 0;
    }

    public static int getCurrent() {
        return 0;
    }

    public static void draw(Graphics g) {
    }

    public static void update() {
    }

    public static void bind(int action, int option) {
    }

    public static void onOptionChanged() {
    }

    public static void stop() {
    }
}
