/*
 * Runs one ride of a stage and the menus around it. Each frame, update reads keys into commands
 * and action bits and feeds them to the player bike, then advances the actors, the board and the
 * stage clocks. render draws the board, the bottom HUD panel, the trick messages and the status
 * bars. selectStage fills menu text and picks nextStage; loadStage reads that stage's tables and
 * calls resetGame, which seats the player and an optional ghost and starts recording or replay.
 * onRunEnd arms delayTimer, update then opens the result menu, judgeRun ranks the run, and
 * handleCommand and checkCondition answer the menu's commands and conditions. All state is static
 * and shared, and init creates the actors and board that the other methods use, so it runs first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameController {

   public static final int MBOOSTER_MAX_INSTANCES = 0;
   /**
    * Frame counter. resetGame sets it to 0 and updateActors adds 1 each frame. The HUD blinks from
    * it: its low bit while crashed, and tick / 5 for the replay icon.
    */
   public static int tick;
   /**
    * Set to true by resetGame. While it is true, render shows the start prompt and update only
    * waits for the confirm key, which clears it through onConfirm.
    */
   private static boolean showTitle = true;
   /**
    * Stays at -1 when idle. onRunEnd sets it to 30, so update opens the result menu 30 frames
    * after the run ends.
    */
   private static int delayTimer;
   /**
    * Read only by update. Once it is set and render has drawn at least one frame, update clears it
    * and sets the soft keys.
    */
   private static boolean pendingIntro;
   private static boolean hasDrawn;
   /**
    * Set by command 11 and cleared by commands 9, 10 and 45. While it is true, the player replays
    * lastRun, no input is fed, and checkCondition 14 and 15 report it.
    */
   private static boolean replaying;
   /**
    * Holds the result of Engine.submitResult from the last successful judgeRun. Command 12
    * consumes it and resets it.
    */
   private static boolean newBest;
   private static boolean pendingRestore;
   /**
    * currentStage is the stage that loadStage loaded. nextStage is the one selectStage last
    * picked; the two differ while menus browse another stage.
    */
   private static int currentStage;
   /**
    * lastRank is the rank from the latest judgeRun. bestRank is the stored rank of the stage when
    * it was loaded; command 12 compares the two.
    */
   private static int lastRank;
   private static int bestRank;
   private static int nextStage;
   /**
    * Mirrors stats 18 and 19. setupStage passes savedScore to selectBike and copies savedBonus
    * into the player's elapsed field.
    */
   private static int savedScore;
   private static int savedBonus;
   private static int pendingItem;
   /**
    * Column 1 of table 418 for the current stage. It is the row used in table 417 for the stage's
    * mode, clock and score rules.
    */
   private static int stageType;
   /**
    * Column 6 of table 417. Mode 1 turns on the row tracking in updateActors.
    */
   private static int stageMode;
   /**
    * Fixed-point x where row counting starts. getActorRow subtracts it before dividing the
    * distance into rows.
    */
   private static int rowStartX;
   private static boolean fastMode;
   /**
    * Number of kind-1 pickups found by scanPickups for the stage. It is shown as HUD stat 4.
    */
   private static int coinTotal;
   /**
    * 1, or 2 when a ghost run is loaded. Loops over actors stop here, so actors[1] is ignored
    * without a ghost.
    */
   private static int actorCount;
   /**
    * Slot 0 is always the player; slot 1 holds the ghost when there is one.
    */
   private static final Bike[] actors = new Bike[2];
   private static Renderer board;
   private static int messageCount;
   /**
    * Ring buffer of 16 message slots. A slot is shown while its timer is positive.
    */
   private static String[] messages;
   private static byte[] messageTimers;
   private static int pendingMessage;
   /**
    * updateStats compares statValues with lastStatValues to find which HUD numbers changed. digits
    * holds their split digits, laid out in the order of table 34.
    */
   private static final int[] statValues = new int[6];
   private static final int[] lastStatValues = new int[6];
   public static final int[] digits = new int[14];
   /**
    * Bit set of HUD parts to redraw. 0xFFFF forces the whole panel, 64 redraws the auto icon and
    * 256 redraws the boost bar; drawPanel clears it to 0.
    */
   private static int dirtyFlags;
   public static boolean autoMode;
   /**
    * Filled by board.getPosition when command 51 runs.
    */
   private static final int[] pickResult = new int[2];
   /**
    * ghostAllowed and replayAllowed come from columns 8 and 9 of table 417, and recordRun is set
    * when either is true. A stage with an active rule never allows a ghost.
    */
   private static boolean ghostAllowed;
   private static boolean replayAllowed;
   private static boolean recordRun;
   /**
    * The player's last recorded run, kept by onRunEnd when replays are allowed. loadStage drops it
    * when a different stage loads.
    */
   private static byte[] lastRun;
   private static byte[] ghostRun;
   /**
    * Fixed-point x of the last kind-2 pickup, mapped onto the HUD track as the finish marker.
    */
   private static int finishX;
   /**
    * Bike choices made while browsing menus 3, 4 and 5. Command 45 commits them to savedScore and
    * savedBonus.
    */
   private static int backupScore;
   private static int backupBonus;
   /**
    * Row of table 421 whose column 3 matches the selected stage, or -1 when no rule applies.
    */
   private static int activeRule = -1;


   private GameController() {
   }

   private static boolean isPlaying() {
      return !showTitle;
   }

   private static boolean isReplaying() {
      return replaying;
   }

   /**
    * Menus 12, 16 and 17 are the ones openResultMenu opens after a run, and they report no action
    * allowed. Every other menu reports allowed.
    */
   public static final boolean isActionAllowed(int menu) {
      switch(menu) {
      case 12:
      case 16:
      case 17:
         return false;
      default:
         return true;
      }
   }

   public static final Renderer getBoard() {
      return board;
   }

   /**
    * The board is clipped to the area above the 30-pixel HUD panel, and the clip is restored
    * before the HUD so the panel can be drawn below it.
    */
   public static final void render(Graphics graphics) {
      GameCore.saveClip(graphics);
      GameCore.intersectClip(graphics, 0, 0, GameCore.getWidth(), GameCore.getHeight() - 30);
      board.render(graphics);
      if(showTitle) {
         drawText(graphics, ClipUtil.getText(233), GameCore.getWidth() >> 1, GameCore.getHeight() >> 1, 17);
      }

      GameCore.restoreClip(graphics);
      drawHud(graphics, actors[0]);
      drawMessages(graphics);
      // When flag 7 is set, this shows the player's center with the 10 fraction bits dropped, so a
      // centerX of 51200 prints as 50.
      if(GameCore.isFlagSet(7)) {
         Bike player = getPlayer();
         int posX = player.centerX >> 10;
         int posY = player.centerY >> 10;
         String text = (new StringBuffer()).append(posX).append(", ").append(posY).toString();
         int width = GameCore.getStringWidth(text, GameCore.smallFont) + 2;
         graphics.setFont(GameCore.smallFont);
         graphics.setColor(0);
         graphics.fillRect(0, 0, width, GameCore.smallFont.getHeight());
         graphics.setColor(16777215);
         graphics.drawString(text, 1, 0, 0);
      }

      // Lets update know that at least one frame has been drawn before it acts on pendingIntro.
      hasDrawn = true;
   }

   /**
    * Draws one vertical line per palette entry in the columns just left of startX, from startY to
    * endY. A zero entry leaves its column undrawn. The palette needs at least as many entries as
    * the sprite width.
    */
   private static void drawStrip(Graphics graphics, int startX, int startY, int endY) {
      int width = ClipUtil.getWidth(8);
      int index = 0;
      int firstX = startX - width;
      int[] palette = ClipUtil.getIntArray(8);

      for(int x = firstX; x < startX; ++x) {
         int color;
         if((color = palette[index++]) != 0) {
            graphics.setColor(color);
            graphics.drawLine(x, startY, x, endY);
         }
      }

   }

   /**
    * Stacks lines upward from just above the panel, right-aligned, walking slots 15 down to 0, so
    * the order follows slot index rather than age. Each draw lowers the slot's timer by one, so a
    * message added with 80 lasts 80 frames.
    */
   private static final void drawMessages(Graphics graphics) {
      int bottom = GameCore.getHeight() - 30 - 2;
      int lineHeight = GameCore.getFontHeight(GameCore.smallFont);
      int x = GameCore.getWidth() - 2;
      int y = bottom - lineHeight;

      for(int i = 15; i >= 0; --i) {
         if(messageTimers[i] <= 0) {
            continue;
         }

         drawText(graphics, messages[i], x, y, 24);
         --messageTimers[i];
         y -= lineHeight + 2;
      }

   }

   /**
    * Only a crash of the player plays the sound and turns auto mode off; a ghost crash is ignored.
    */
   public static final void onCrash(Bike bike) {
      if(bike == actors[0]) {
         Engine.playSound(43);
         setAutoMode(false);
      }

   }

   /**
    * Action 1 adds a coin and 16 boost, which is one sixteenth of the 256 full bar. Action 2
    * pauses the bike and ends the run only for the player. Actions 3 to 6 map to powerups 1, 2, 0
    * and 3. The return value tells the caller whether the bike was the player.
    */
   public static final boolean applyAction(Bike bike, int action) {
      switch(action) {
      case 1:
         bike.coins++;
         bike.boost += 16;
         break;
      case 2:
         bike.pause();
         if(bike == actors[0]) {
            onRunEnd();
         }
         break;
      case 3:
         bike.triggerPowerup(1);
         break;
      case 4:
         bike.triggerPowerup(2);
         break;
      case 5:
         bike.triggerPowerup(0);
         break;
      case 6:
         bike.triggerPowerup(3);
      }

      return bike == actors[0];
   }

   /**
    * Counts the rows of the stage table whose id in column 0 matches a row of table 422 with kind
    * 1. A kind-2 match sets the finish x instead, and the last such match wins. A negative table
    * id gives 0 pickups.
    */
   private static int scanPickups(int table) {
      // MIN_VALUE stays if no pickup of kind 2 matches, which pushes scaleFinishX to 0 after
      // clamping and hides the target marker.
      finishX = Integer.MIN_VALUE;
      if(table < 0) {
         return 0;
      } else {
         int rows = ClipUtil.getHeight(table);
         int pickupRows = ClipUtil.getHeight(422);
         int count = 0;

         for(int row = 0; row < rows; ++row) {
            int id = ClipUtil.getTableValue(table, row, 0);

            for(int pickupRow = 0; pickupRow < pickupRows; ++pickupRow) {
               if(id == ClipUtil.getTableValue(422, pickupRow, 2)) {
                  int kind;
                  if((kind = ClipUtil.getTableValue(422, pickupRow, 3)) == 1) {
                     ++count;
                  }

                  if(kind == 2) {
                     // The finish x is stored in the same fixed-point units as bike positions: a
                     // table value shifted left by 11 in total, so 3 becomes 6144.
                     finishX = ClipUtil.getTableValue(table, row, 1) << 5;
                     finishX <<= 6;
                  }
               }
            }
         }

         return count;
      }
   }

   /**
    * Flags accumulate until drawPanel redraws them and clears the set.
    */
   private static final void markDirty(int flags) {
      dirtyFlags |= flags;
   }

   /**
    * Menu 3 always has side menus. Menu 5 has them only when slot 17 holds any item.
    */
   public static final boolean hasSideMenus(int menu) {
      if(menu != 3 && (menu != 5 || !Engine.hasItemIn(17, -1))) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * A negative direction queues event 7 and any other direction queues event 6. Menu 3 jumps to
    * menu 5 and menu 5 to menu 3, and both set the back target to 2.
    */
   public static final void switchSideMenu(int menu, int direction) {
      int event = direction < 0?7:6;
      if(menu == 3) {
         Engine.setBackTo(menu, 2);
         Engine.queueEvent(event, 5);
      }

      if(menu == 5 && Engine.hasItemIn(17, -1)) {
         Engine.setBackTo(menu, 2);
         Engine.queueEvent(event, 3);
      }

   }

   /**
    * Shows at most one bar, in priority order: the first running powerup, then spin, front
    * wheelie, back wheelie, and finally the label for the bike's state.
    */
   private static void drawActorInfo(Graphics graphics, Bike bike, int y) {
      if(bike.powerupActive) {
         for(int i = 0; i < 5; ++i) {
            int time;
            if((time = bike.getPowerupTime(i)) > 0) {
               drawStatBar(graphics, GameCore.getWidth() >> 1, y, Bike.powerupTable[i][0], time, Bike.powerupTable[i][1]);
               return;
            }
         }

      } else {
         // A negative spin count from -14 to -1 fills the bar: -5 gives 10 of 15. A positive count
         // pushes the value past 15, so drawStatBar prints the excess instead: 3 gives 18, shown
         // as "3".
         if(bike.spinCount != 0 && bike.spinCount > -15) {
            drawStatBar(graphics, GameCore.getWidth() >> 1, y, 160, 15 + bike.spinCount, 15);
            return;
         }

         if(bike.frontWheelieCount > 15) {
            drawStatBar(graphics, GameCore.getWidth() >> 1, y, 48, bike.frontWheelieCount, 35);
            return;
         }

         if(bike.backWheelieCount > 15) {
            drawStatBar(graphics, GameCore.getWidth() >> 1, y, 49, bike.backWheelieCount, 30);
            return;
         }

         int state;
         int textRef;
         // Passing value 0 and max -1 makes drawStatBar draw only the label, with no bar and no
         // number.
         if((state = bike.state) >= 0 && (textRef = ClipUtil.getTableValue(410, state, 0)) != -1) {
            drawStatBar(graphics, GameCore.getWidth() >> 1, y, textRef, 0, -1);
         }

      }
   }

   /**
    * The screen height minus the 30-pixel HUD panel.
    */
   public static int getPlayAreaHeight() {
      return GameCore.getHeight() - 30;
   }

   private static void drawCounters(Bike bike, int startX, int topY) {
      // blinks while the bike is crashed
      if(!bike.isCrashedState() || (tick & 1) == 0) {
         // Each count is capped at 5 icons. The flip icons (frame 1) come first, then tricks
         // (frame 0), then the last bank total (frame 2), all continuing along one row or column.
         int jumps = Math.min(bike.trickCount, 5);
         int prevJumps = Math.min(bike.flipCount, 5);
         int lastJumps = Math.min(bike.lastBankTotal, 5);
         int itemWidth = GameCore.getItemWidth(5);
         int itemHeight = GameCore.getItemFrameHeight(5);
         // narrow screens stack the icons vertically
         int vertical = GameCore.getWidth() < 160?1:0;
         if(vertical != 0) {
            // Only the vertical layout can run down into the play area, so only that layout clips
            // to the board region.
            GameCore.pushClip();
            GameCore.intersectsClip(0, 0, GameCore.getWidth(), GameCore.getHeight() - 30);
         }

         int x = startX + (itemWidth >> 1);
         int y = topY;
         int i;

         for(i = 0; i < prevJumps; ++i) {
            GameCore.drawSpriteAt(5, x, y, 1);
            if(vertical != 0) {
               y += itemHeight + 1;
            } else {
               x += itemWidth + 1;
            }
         }

         for(i = 0; i < jumps; ++i) {
            GameCore.drawSpriteAt(5, x, y, 0);
            if(vertical != 0) {
               y += itemHeight + 1;
            } else {
               x += itemWidth + 1;
            }
         }

         for(i = 0; i < lastJumps; ++i) {
            GameCore.drawSpriteAt(5, x, y, 2);
            if(vertical != 0) {
               y += itemHeight + 1;
            } else {
               x += itemWidth + 1;
            }
         }

         if(vertical != 0) {
            GameCore.popClip();
         }

      }
   }

   /**
    * Draws a label with a two-pixel bar under it, as wide as the text. The fill is worked in
    * 10-bit fixed point: for text width 60, max 15 and value 10, (60 << 10) / 15 is 4096 and 10 *
    * 4096 >> 10 is 40 pixels. A value over the max prints the excess as a number. A max of -1
    * draws the label alone.
    */
   private static void drawStatBar(Graphics graphics, int centerX, int y, int stringRef, int value, int maxValue) {
      if(stringRef != -1) {
         String text;
         int textWidth = GameCore.getStringWidth(text = ClipUtil.getText(stringRef), GameCore.smallFont);
         drawText(graphics, text, centerX, y, 17);
         int barY = y + (GameCore.getFontHeight(GameCore.smallFont) + 2);
         if(value <= maxValue) {
            int fill = value * ((textWidth << 10) / maxValue) >> 10;
            int barX = centerX - (textWidth >> 1);
            graphics.setColor(-16119286);
            graphics.fillRect(barX + 1, barY + 1, textWidth, 2);
            graphics.setColor(-864252);
            graphics.fillRect(barX, barY, fill, 2);
         } else {
            if(maxValue != -1) {
               drawText(graphics, String.valueOf(value - maxValue), centerX, barY, 17);
            }

         }
      }
   }

   /**
    * All HUD text uses the small font and one fixed colour.
    */
   private static final void drawText(Graphics graphics, String text, int x, int y, int flags) {
      GameCore.drawText(graphics, GameCore.smallFont, -75773, text, x, y, flags);
   }

   /**
    * Redraws only what dirtyFlags marks. Each digit, the auto icon and the boost bar is erased by
    * redrawing the panel sprite under a clip before its new content is drawn.
    */
   private static final void drawPanel(Graphics graphics, Bike bike) {
      int panelWidth = ClipUtil.getWidth(26);
      int panelHeight = ClipUtil.getHeight(26);
      int screenWidth = GameCore.getWidth();
      int screenHeight = GameCore.getHeight();
      int panelX = screenWidth - panelWidth >> 1;
      int panelY = screenHeight - panelHeight;
      // A full-dirty state repaints the panel background, filling the band on both sides when the
      // screen is wider than the panel, and redraws the edge sprites.
      if((dirtyFlags & '\uffff') == '\uffff') {
         if(screenWidth > panelWidth) {
            graphics.setColor(5932263);
            graphics.fillRect(0, panelY, screenWidth, 30);
         }

         GameCore.drawSprite(26, panelX, panelY);
         drawEdges(panelWidth, panelX, panelY);
      }

      // A second call after drawHud's own finds no changes, so it only refreshes the digits when
      // the values moved since then.
      updateStats(bike);
      int targetPos = scaleFinishX();
      GameCore.pushClip();
      int trackX = panelX + 5;
      int trackY = panelY + 3;
      GameCore.intersectsClip(trackX, trackY, 168, 3);
      GameCore.drawSprite(26, panelX, panelY);

      // Actors are drawn from last to first, so the player's dot ends up on top of the ghost's. A
      // paused actor is placed one pixel left of the finish marker when one exists.
      for(int i = actorCount - 1; i >= 0; --i) {
         int pos = actors[i].paused && targetPos != 0?targetPos - 1:scaleActorX(actors[i]);
         graphics.setColor(i == 0?-1:-65536);
         graphics.fillRect(trackX + pos, trackY, 3, 3);
      }

      GameCore.popClip();
      // A target position of 0 means no finish was found, and then the marker is not drawn.
      if(targetPos > 0) {
         GameCore.drawSpriteWithAnchor(30, panelX + targetPos + 5, panelY + 3 - (ClipUtil.getHeight(30) >> 1), 17);
      }

      int digitWidth = ClipUtil.getWidth(27);
      digitWidth += 1;
      // the digit image holds ten glyphs stacked vertically
      int digitHeight = ClipUtil.getHeight(27) / 10;
      int fieldCount = ClipUtil.getHeight(34);
      GameCore.pushClip();

      // Each row of table 34 is one number field: columns 0 and 1 give its offset, 2 its dirty
      // flag, 3 its first index into digits and 4 its digit count.
      for(int field = 0; field < fieldCount; ++field) {
         int flag = ClipUtil.getTableValue(34, field, 2);
         if((dirtyFlags & flag) != 0) {
            int x = panelX + ClipUtil.getTableValue(34, field, 0);
            int y = panelY + ClipUtil.getTableValue(34, field, 1);
            int digitIndex = ClipUtil.getTableValue(34, field, 3);
            int numDigits = ClipUtil.getTableValue(34, field, 4);

            for(int d = 0; d < numDigits; ++d) {
               if(GameCore.intersectsClip(x, y, digitWidth, digitHeight)) {
                  GameCore.drawSprite(26, panelX, panelY);
                  // The digit sprite is a vertical strip of ten glyphs, raised by digitHeight
                  // times the digit so the wanted glyph falls inside the clip. With a height of 8,
                  // digit 7 draws the strip 56 pixels up.
                  GameCore.drawSprite(27, x, y - digitHeight * digits[digitIndex++]);
               }

               x += digitWidth;
            }
         }
      }

      GameCore.popClip();
      if((dirtyFlags & 64) != 0) {
         int iconX = panelX + 4;
         int iconY = panelY + 13;
         int iconWidth = ClipUtil.getWidth(28);
         int iconHeight = ClipUtil.getHeight(28);
         if(autoMode) {
            GameCore.drawSprite(28, iconX, iconY);
         } else {
            GameCore.pushClip();
            if(GameCore.intersectsClip(iconX, iconY, iconWidth, iconHeight)) {
               GameCore.drawSprite(26, panelX, panelY);
            }

            GameCore.popClip();
         }
      }

      // The bar is redrawn every frame while boost is nonzero, and once more when flag 256 is set.
      if(bike.boost != 0 || (dirtyFlags & 256) != 0) {
         GameCore.pushClip();
         if(GameCore.intersectsClip(panelX + 20, panelY + 27, 135, 2)) {
            GameCore.drawSprite(26, panelX, panelY);
            int fill;
            // The fill scales boost from 0 to 256 onto 135 pixels in fixed point: a boost of 128
            // gives 17694720 / 256 = 69120, and 69120 >> 10 = 67.
            if((fill = (bike.boost * 135 << 10) / 256 >> 10) > 135) {
               fill = 135;
            }

            graphics.setColor(-75773);
            graphics.fillRect(panelX + 20, panelY + 27, fill, 2);
         }

         GameCore.popClip();
      }

      // Clearing here means each change is drawn once; later frames skip unchanged fields.
      dirtyFlags = 0;
   }

   /**
    * swapSoftKeys swaps sprites 32 and 33 between the two sides. When the panel is wider than the
    * screen, the edges are pulled in by the overflow: panel x -10 and width 200 put them at x 1
    * and 179.
    */
   private static void drawEdges(int width, int x, int y) {
      int leftSprite = GameCore.swapSoftKeys?33:32;
      int rightSprite = GameCore.swapSoftKeys?32:33;
      int leftX = x + 1;
      int rightX = x + width - 1;
      if(x < 0) {
         leftX -= x;
         rightX += x;
      }

      // On timer value 1 the edges are skipped.
      if(GameCore.getTimer() == 1) {
         return;
      }

      GameCore.drawSprite(leftSprite, leftX, y + 20);
      GameCore.drawSpriteWithAnchor(rightSprite, rightX, y + 20, 24);
   }

   /**
    * Runs the steps in order: stats, panel, then the status bar placed at one eighth of the screen
    * height or just below the viewport top, whichever is lower. Then come the jump icons sitting
    * just above the 30-pixel line, the rule bar when a rule is active, and the blinking replay
    * icon.
    */
   private static final void drawHud(Graphics graphics, Bike bike) {
      updateStats(bike);
      int fontHeight = GameCore.getFontHeight(GameCore.smallFont);
      drawPanel(graphics, bike);
      drawActorInfo(graphics, bike, Math.max((GameCore.getHeight() >> 3) + 0, board.getViewport()[1] + 1));
      drawCounters(bike, 4, 30 - GameCore.getItemFrameHeight(5) + 0);
      if(hasActiveRule()) {
         drawTopBar(graphics, (fontHeight >> 1) - 5);
      }

      int blink;
      // tick / 5 is odd for ticks 5 to 9, 15 to 19 and so on, so the icon shows for 5 frames and
      // hides for 5.
      if(replaying && ((blink = tick / 5) & 1) != 0) {
         GameCore.drawSpriteWithAnchor(31, GameCore.getWidth() - 4, Math.max(20, board.getViewport()[1] + 2), 24);
      }

   }

   /**
    * A band one small-font line plus 2 pixels tall, with the engine's banner text on top.
    */
   private static final void drawTopBar(Graphics graphics, int y) {
      graphics.setColor(-11534336);
      graphics.fillRect(0, y + 0, GameCore.getWidth(), GameCore.getFontHeight(GameCore.smallFont) + 2);
      Engine.drawBanner(graphics, -75773, y);
   }

   /**
    * Multiplies by 1024 and shifts back by 10, returning the value as long as the product fits in
    * an int: 90 becomes 92160 and then 90 again.
    */
   private static final int toUnits(int value) {
      return value * 1024 >> 10;
   }

   /**
    * Fills six stats: minutes, seconds and hundredths of the score times 60, then trick points,
    * the stage coin total and the bike's coins. Only the stats that changed are marked dirty and
    * split into digits.
    */
   private static final void updateStats(Bike bike) {
      int time = toUnits(bike.score) * 60;
      statValues[0] = GameCore.getMinutes(time);
      statValues[1] = GameCore.getSeconds(time);
      statValues[2] = GameCore.getHundredths(time);
      statValues[3] = bike.trickPoints;
      statValues[4] = coinTotal;
      statValues[5] = bike.coins;
      int tableDigitOffset = 0;

      for(int entryIndex = 0; entryIndex < 6; ++entryIndex) {
         int numDigits = ClipUtil.getTableValue(34, entryIndex, 4);
         int value;
         if((value = statValues[entryIndex]) != lastStatValues[entryIndex]) {
            lastStatValues[entryIndex] = value;
            markDirty(ClipUtil.getTableValue(34, entryIndex, 2));
            int maxValue = ClipUtil.getTableValue(34, entryIndex, 5);
            // The value is capped at column 5 of table 34, and the first divisor is (max + 1) /
            // 10. With max 999 the divisor starts at 100, so 457 splits into 4, 5 and 7.
            int remainingValue = value < maxValue?value:maxValue;
            int divisor = (maxValue + 1) / 10;

            // Extract digits from most to least significant
            int digitIndex = tableDigitOffset;
            for(int d = 0; d < numDigits; ++d) {
               int digit = remainingValue / divisor;
               remainingValue -= digit * divisor;
               divisor /= 10;
               digits[digitIndex++] = digit;
            }
         }
         // The offset grows even for unchanged stats, so each stat keeps its own fixed slice of
         // digits.
         tableDigitOffset += numDigits;
      }

   }

   /**
    * Maps a bike's middle x to a pixel position on the 165-pixel HUD track.
    */
   private static int scaleActorX(Bike bike) {
      int scaled = board.getProgress(bike.midX);
      return clampScale(scaled);
   }

   private static int scaleFinishX() {
      int scaled = board.getProgress(finishX);
      return clampScale(scaled);
   }

   /**
    * Treats the progress value as a 10-bit fraction of the track: 512 maps to 512 * 165 >> 10 =
    * 82. Results are kept within 0 to 165.
    */
   private static final int clampScale(int scaledValue) {
      scaledValue = scaledValue * 165 >> 10;
      return GameCore.clamp(scaledValue, 0, 165);
   }

   private static final boolean hasActiveRule() {
      return activeRule >= 0;
   }

   /**
    * The board camera moves first in each frame, before any input or actor step.
    */
   public static final void update() {
      updateBoard();
      if(pendingIntro && hasDrawn) {
         pendingIntro = false;
         GameCore.setSoftKeys(6, 20);
      }

      // While delayTimer is counting, input is ignored; openResultMenu fires once when it reaches 0
      // and the timer then sits at -1.
      if(delayTimer >= 0) {
         if(delayTimer == 0) {
            openResultMenu();
         }

         --delayTimer;
      } else {
         if(showTitle) {
            // On the title, only the confirm key matters. It starts the ride and turns auto mode
            // on.
            if(GameCore.consumeKey(1040)) {
               onConfirm();
               setAutoMode(true);
            }

         } else {
            Bike player = actors[0];
            int keyGroup = 0;
            int command = readCommand(player);
            // The active rule's column 4 is a bitmask of commands the player may not use this
            // stage.
            if(hasActiveRule() && (1 << command & ClipUtil.getTableValue(421, activeRule, 4)) != 0) {
               command = -1;
            }

            int action = readActionInput(player);
            if(GameCore.isLeftHeld()) {
               keyGroup = 16;
            }

            // When both directions are held, right wins, because its value is assigned last.
            if(GameCore.isRightHeld()) {
               keyGroup = 32;
            }

            // The single-pass loop keeps one input feed and actor update per frame; input is
            // skipped while replaying so replays play untouched.
            for(int step = 0; step < 1; ++step) {
               if(!replaying) {
                  if(command >= 0) {
                     player.setInput(command);
                     command = -1;
                  }

                  player.queueInput(action);
                  player.queueInput(keyGroup);
               }

               updateActors();
            }

         }
      }
   }

   /**
    * Builds the action bits: 192 while key group 1040 is held, 128 on a fresh press, and 64 for
    * key group 8196 when the bike is on the ground. With stat 5 set, these keys also switch auto
    * mode: holding turns it on, a press toggles it and the other key turns it off. With auto on
    * and no key pressed, it gives 128 every frame.
    */
   private static int readActionInput(Bike bike) {
      int action = 0;
      if(Engine.getStat(5) != 0) {
         if(GameCore.isKeyState(1040)) {
            action = 192;
            setAutoMode(true);
         } else if(GameCore.consumeKey(1040)) {
            action = 128;
            setAutoMode(!autoMode);
         } else if(GameCore.isKeyState(8196)) {
            if(bike.isGrounded()) {
               action = 64;
            }

            setAutoMode(false);
         } else if(autoMode) {
            action = 128;
         }
      } else if(GameCore.isKeyState(1040)) {
         action = 192;
      } else if(GameCore.isKeyState(1040)) {
         action = 128;
      } else if(GameCore.isKeyState(8196) && bike.isGrounded()) {
         action = 64;
      }

      return action;
   }

   /**
    * On the ground, only key 129 gives a command, which is 7. In the air, the first consumed key
    * of the chain picks commands 1 to 6. -1 means no command.
    */
   private static int readCommand(Bike bike) {
      int command = -1;
      if(bike.isGrounded()) {
         if(GameCore.consumeKey(129)) {
            command = 7;
         }
      } else if(GameCore.consumeKey(256)) {
         command = 1;
      } else if(GameCore.consumeKey(4096)) {
         command = 3;
      } else if(GameCore.consumeKey(16384)) {
         command = 2;
      } else if(GameCore.consumeKey(64)) {
         command = 6;
      } else if(GameCore.consumeKey(32)) {
         command = 4;
      } else if(GameCore.consumeKey(65536)) {
         command = 5;
      }

      // An airborne press of 129 overrides any command picked above, and key 32768 overrides
      // everything.
      if(bike.isAirborne() && GameCore.consumeKey(129)) {
         command = 8;
      }

      if(GameCore.consumeKey(32768)) {
         command = 10;
      }

      return command;
   }

   /**
    * Updates the camera with the forced flag off; resetGame does the one forced update when a
    * stage starts.
    */
   private static void updateBoard() {
      for(int step = 0; step < 1; ++step) {
         board.updateCamera(false);
      }

   }

   private static final void updateActors() {
      // In row mode, a crashed bike's score is capped: at 85 for a bail and at 75 for any other
      // crash.
      if(stageMode == 1) {
         for(int i = 0; i < actorCount; ++i) {
            Bike bike;
            if((bike = actors[i]).isCrashedState()) {
               if(bike.state == Bike.BAIL) {
                  if(bike.score > 85) {
                     bike.score = 85;
                  }
               } else if(bike.score > 75) {
                  bike.score = 75;
               }
            }

            // spinCount holds the bike's row here. In fast mode, reaching row 1 or later sets hold
            // mode and ends the run once the bike is grounded and riding. Otherwise any row past 0
            // sends input 9 while the bike rides.
            if(fastMode) {
               if(bike.spinCount > 0) {
                  bike.holdMode = true;
                  if(bike.isGrounded() && bike.isRiding()) {
                     bike.pause();
                     onRunEnd();
                  }
               }
            } else if(bike.spinCount > 0 && bike.isRiding()) {
               bike.setInput(9);
            }

            // Row tracking stops once the bike is paused, so the final row survives for
            // judgeRun.
            if(!bike.paused) {
               bike.spinCount = getActorRow(bike);
            }
         }
      }

      // Entities move before the clocks tick, so a countdown that hits zero pauses the bike after
      // that frame's movement.
      board.updateEntities();
      tickClocks();
      ++tick;
   }

   /**
    * Banks the bike's 18 trick stats into points. Mode 4 in table 417 counts only stat 14 and mode
    * 5 only stat 15; other modes count all of them.
    */
   public static final void scoreTricks(Bike bike) {
      int[] stats = bike.stats;
      int multiplier = 0;
      int points = 0;
      int previousCount = messageCount;
      int statMask = -1;
      int mode;
      if((mode = ClipUtil.getTableValue(417, stageType, 3)) == 4) {
         statMask = 16384;
      }

      if(mode == 5) {
         statMask = 32768;
      }

      for(int i = 0; i < 18; ++i) {
         int count;
         if((count = stats[i]) > 0 && (statMask & 1 << i) != 0) {
            // The multiplier adds column 11 times the count and the points add column 10 times the
            // count. Once any stat scores, the multiplier is at least 1. Example: count 2 with
            // column 10 at 50 and column 11 at 1 gives 100 points and a multiplier of 2.
            multiplier += ClipUtil.getTableValue(410, i, 11) * count;
            points += ClipUtil.getTableValue(410, i, 10) * count;
            if(multiplier == 0) {
               multiplier = 1;
            }

            int single = ClipUtil.getTableValue(410, i, 8) != 0?1:0;
            bike.prevStats[i] += count;
            int textRef;
            if(bike == actors[0] && (textRef = ClipUtil.getTableValue(410, i, 0)) != -1) {
               String text = ClipUtil.getText(textRef);
               // A stat repeated in one bank is shown as one formatted message with its count,
               // unless column 8 marks it as single.
               if(count > 1 && single == 0) {
                  ClipUtil.setTextArgs(1, String.valueOf(count), text);
                  addMessage(ClipUtil.getText(1));
               } else {
                  addMessage(text);
               }
            }
         }

         // Every stat is cleared even when masked out, so skipped stats do not carry into the next
         // bank.
         stats[i] = 0;
      }

      if(bike == actors[0]) {
         if(multiplier > 1) {
            ClipUtil.setTextArg(3, String.valueOf(multiplier));
            addMessage(ClipUtil.getText(3));
         }

         if(points > 0) {
            ClipUtil.setTextArg(2, String.valueOf(points));
            addMessage(ClipUtil.getText(2));
         }

         if(previousCount != messageCount) {
            pendingMessage = 0;
         }
      }

      // The gain is points times multiplier, and an eighth of it goes into boost, capped at 256: a
      // gain of 400 adds 50 boost.
      int gain = points * multiplier;
      bike.trickPoints += gain;
      bike.boost = GameCore.clamp(bike.boost + (gain * 128 >> 10), 0, 256);
   }

   private static final void addMessage(String text) {
      // ring buffer of 16 messages
      int index = messageCount++ & 15;
      // messageCount keeps growing while the index wraps, so the 17th message overwrites slot 0.
      // Each message shows for 80 frames.
      messageTimers[index] = 80;
      messages[index] = text;
   }

   /**
    * Creates both bikes and the board and forces a full HUD redraw. It then loads the saved bike
    * choice from stats 18 and 19 and builds the stage and pickup menus.
    */
   public static final void init() {
      for(int i = 0; i < 2; ++i) {
         actors[i] = new Bike();
         actors[i].initTables();
      }

      setupBoard();
      board.initialize();
      markAllDirty();
      savedScore = Engine.getStat(18);
      savedBonus = Engine.getStat(19);
      buildMenus();
   }

   private static final void buildMenus() {
      // Groups 213 to 217 fill menus 7 to 11, and only group 217's menu is built with mode 1.
      buildStageMenu(213, 7, 0);
      buildStageMenu(214, 8, 0);
      buildStageMenu(215, 9, 0);
      buildStageMenu(216, 10, 0);
      buildStageMenu(217, 11, 1);

      // Menu 26 lists the first seven rows of table 422, then a back entry.
      for(int i = 0; i < 7; ++i) {
         Engine.addSlot(26, ClipUtil.getTableValue(422, i, 0), 35, i, 0);
      }

      Engine.addSlot(26, 116, 3, -1, 0);
   }

   /**
    * Looks up the stage's group id (column 0 of table 418) in menu 6 and returns the menu index
    * stored for that group.
    */
   private static int getGroupMenu(int levelIndex) {
      return Engine.getSlotValue(6, Engine.lookupItem(6, ClipUtil.getTableValue(418, levelIndex, 0)));
   }

   private static int getNextGroupMenu(int levelIndex) {
      int group;
      // Groups below 217 give the next group's menu; the last group gives 6, the group list.
      if((group = ClipUtil.getTableValue(418, levelIndex, 0)) < 217) {
         return Engine.getSlotValue(6, Engine.lookupItem(6, group + 1));
      } else {
         return 6;
      }
   }

   private static boolean isLastInGroup(int levelIndex) {
      // The last stage, 46, has no next entry and always ends a group, so index 47 is
      // never read.
      return levelIndex == 46 || getGroupMenu(levelIndex) != getGroupMenu(levelIndex + 1);
   }

   /**
    * Adds every stage of the given group as a type-44 entry whose value is the stage index. A
    * stage is named by its rule row when one exists, and by its stage type otherwise. The list is
    * closed with entry 116 of type 3.
    */
   private static void buildStageMenu(int tableIndex, int slotIndex, int mode) {
      Engine.resetSlot(slotIndex, mode);

      for(int entryIdx = 0; entryIdx < Engine.STAGES; ++entryIdx) {
         int iconFromTable;
         if((iconFromTable = ClipUtil.getTableValue(418, entryIdx, 0)) == tableIndex) {
            int stage = ClipUtil.getTableValue(418, entryIdx, 1);
            int ruleRow;
            int worldType;
            if((ruleRow = ClipUtil.findRow(421, 3, entryIdx)) >= 0) {
               worldType = ClipUtil.getTableValue(421, ruleRow, 0);
            } else {
               worldType = ClipUtil.getTableValue(417, stage, 0);
            }

            Engine.addSlot(slotIndex, worldType, 44, entryIdx, 7);
         }
      }

      Engine.addSlot(slotIndex, 116, 3, -1, 0);
   }

   /**
    * Row blockIndex of table 422 gives the title (column 0), the icon (column 1) and the value
    * (column 2). Menu 27 gets its single entry on first use, and later calls reuse it.
    */
   private static final void fillPickupMenu(int blockIndex) {
      int limit = ClipUtil.getTableValue(422, blockIndex, 0);
      int icon = ClipUtil.getTableValue(422, blockIndex, 1);
      int value = ClipUtil.getTableValue(422, blockIndex, 2);
      Engine.setTitle(27, limit);
      if(Engine.slotCount(27) == 0) {
         Engine.addSlot(27, -1, 3, value, 0);
      }

      Engine.setSlotIcon(27, 0, icon);
      Engine.setSlotValue(27, 0, value);
      Engine.setSlotIcon(27, 0, icon);
   }

   private static void markAllDirty() {
      markDirty('\uffff');
   }

   public static final void loadStage(boolean showLoading) {
      if(showLoading) {
         Engine.setScreen(Engine.LOADING);
      }

      // A kept run belongs to one stage, so it is dropped when a different stage loads.
      if(currentStage != nextStage) {
         lastRun = null;
      }

      Engine.saveProgress();
      // Progress is saved before currentStage changes, and bestRank is read before this ride can
      // improve it.
      currentStage = nextStage;
      bestRank = getRank(currentStage);
      stageType = ClipUtil.getTableValue(418, currentStage, 1);
      board.setLevel(currentStage);
      rowStartX = 0;
      stageMode = ClipUtil.getTableValue(417, stageType, 6);
      fastMode = ClipUtil.getTableValue(417, stageType, 7) != 0;
      // Row mode starts counting rows at board range limit 1 in fast mode. Otherwise it starts at
      // column 1 of the layout table's first row, shifted left by 11 in total, so 2 becomes 4096.
      if(stageMode == 1) {
         int layout = ClipUtil.getTableValue(418, currentStage, 2);
         if(fastMode) {
            rowStartX = board.getRangeLimit(1);
         } else {
            int table;
            if((table = ClipUtil.getTableValue(414, layout, 8)) >= 0 && ClipUtil.getHeight(table) > 0) {
               rowStartX = ClipUtil.getTableValue(table, 0, 1) << 5;
               rowStartX <<= 6;
            }
         }
      }

      ghostAllowed = ClipUtil.getTableValue(417, stageType, 8) != 0 && !hasActiveRule();
      replayAllowed = ClipUtil.getTableValue(417, stageType, 9) != 0;
      recordRun = ghostAllowed | replayAllowed;
      int slotTable = ClipUtil.getTableValue(418, currentStage, 4);
      coinTotal = scanPickups(slotTable);
      // resetGame gets false because loadStage shows and ends the loading screen itself.
      resetGame(false);
      if(showLoading) {
         Engine.endLoading();
      }

   }

   /**
    * A ghost is fetched only outside a replay when the stage allows one. Its presence makes
    * actorCount 2, otherwise it is 1.
    */
   private static void setupStage() {
      int extra = 0;
      ghostRun = null;
      if(!replaying && ghostAllowed) {
         ghostRun = Engine.getGhost(currentStage, 0);
      }

      if(ghostRun != null) {
         ++extra;
      }

      actorCount = GameCore.clamp(extra + 1, 1, 2);
      actors[0].selectBike(savedScore);
      actors[0].elapsed = savedBonus;
   }

   /**
    * Restarts the current stage without reloading its tables: it resets the actors, timers,
    * messages and HUD caches, then sets up replay, ghost and recording.
    */
   public static final void resetGame(boolean showLoading) {
      if(showLoading) {
         Engine.setScreen(Engine.LOADING);
      }

      setupStage();
      board.startLevel();
      showTitle = true;
      tick = 0;
      delayTimer = -1;
      setAutoMode(false);
      // New arrays empty the message ring, so the old ride's messages disappear.
      messages = new String[16];
      messageTimers = new byte[16];
      int startX = board.getRangeLimit(0);

      for(int i = 0; i < actorCount; ++i) {
         Bike bike = actors[i];
         bike.visible = true;
         bike.ghost = false;
         bike.begin(currentStage);
         bike.startX = startX;
         bike.resetSession();
         if(stageMode == 1 && !fastMode) {
            bike.holdMode = true;
         }
      }

      // Setting -1, which no stat holds, makes updateStats split and redraw every number on the
      // next frame.
      for(int i = 0; i < lastStatValues.length; ++i) {
         lastStatValues[i] = -1;
      }

      markDirty('\uffff');
      initScores();
      Bike player = actors[0];
      // On a replay the player rides the last run again; otherwise a stored ghost
      // is loaded into the second actor.
      if(replaying) {
         player.loadState(lastRun);
         player.startPlayback();
      } else {
         if(ghostAllowed && ghostRun != null) {
            Bike ghost = actors[1];
            ghost.ghost = true;
            refreshGhostVisibility();
            ghost.loadState(ghostRun);
            ghost.startPlayback();
         }

         if(recordRun) {
            player.beginRecording();
         }
      }

      board.updateCamera(true);
      refreshStatusText();
      if(showLoading) {
         Engine.endLoading();
      }

   }

   /**
    * Clears the status text first, so a stage without a rule shows none.
    */
   private static void refreshStatusText() {
      Engine.setStatusText(null);
      if(hasActiveRule()) {
         Engine.setStatusText(ClipUtil.getText(ClipUtil.getTableValue(421, activeRule, 2)));
      }

   }

   /**
    * Marks the auto icon dirty only when the mode actually changes, so the icon is not redrawn
    * every frame.
    */
   private static final void setAutoMode(boolean enabled) {
      if(enabled != autoMode) {
         markDirty(64);
      }

      autoMode = enabled;
   }

   /**
    * Stat 6 decides whether a loaded ghost is shown. onShow runs this again so an option change
    * applies when the ride screen returns.
    */
   private static final void refreshGhostVisibility() {
      if(ghostRun != null) {
         actors[1].visible = Engine.getStat(6) != 0;
      }

   }

   public static final int getActorCount() {
      return actorCount;
   }

   /**
    * A bike that is not among the active actors gets index 0, the same as the player.
    */
   public static final int indexOfActor(Bike bike) {
      int index = 0;

      for(int count = actorCount; index < count; ++index) {
         if(actors[index] == bike) {
            return index;
         }
      }

      return 0;
   }

   public static final Bike getActor(int index) {
      return actors[index];
   }

   public static final Bike getPlayer() {
      return actors[actorCount > 0?0:actorCount - 1];
   }

   private static final void onRunEnd() {
      // The result menu opens 30 update frames later, counted down in update.
      delayTimer = 30;
      Engine.playSound(42);
      Bike player;
      // Recording stops at the run's end and, when a replay is allowed, the run is kept for a
      // replay or save.
      if(recordRun && (player = actors[0]).isRecording()) {
         player.stopRecording(false);
         if(replayAllowed) {
            lastRun = player.saveState();
         }
      }

   }

   /**
    * When any of flags 6, 5 or 4 is set, confirming opens the result menu at once, and judgeRun
    * then replaces the measured value with the matching target.
    */
   private static final void onConfirm() {
      showTitle = false;
      Engine.playSound(41);
      if(GameCore.isFlagSet(6)) {
         openResultMenu();
      } else if(GameCore.isFlagSet(5)) {
         openResultMenu();
      } else if(GameCore.isFlagSet(4)) {
         openResultMenu();
      }

   }

   /**
    * A replay always opens menu 12. Otherwise a ranked run opens 17 and a failed run opens 16.
    */
   private static final void openResultMenu() {
      if(replaying) {
         Engine.openMenuOverRide(12, false);
      } else {
         if(judgeRun()) {
            Engine.openMenuOverRide(17, false);
         } else {
            Engine.openMenuOverRide(16, false);
         }

      }
   }

   /**
    * Uses the bike's middle x while it rides and the board focus otherwise. The distance past
    * rowStartX is shifted right by 15, so each row spans 32768 units: 98304 past the start is row
    * 3.
    */
   private static final int getActorRow(Bike bike) {
      int x;
      if(bike.isRiding()) {
         x = bike.midX;
      } else {
         x = board.getFocusX();
      }

      return x - rowStartX >> 10 >> 5;
   }

   /**
    * Picks the measured value by mode: trick points, coins, the row count, or otherwise the score.
    * It then checks special failure hints and ranks the value against stage columns 7, 8 and 9,
    * which are the thresholds for ranks 3, 2 and 1.
    */
   private static final boolean judgeRun() {
      int mode = ClipUtil.getTableValue(417, stageType, 3);
      int requiredScore = ClipUtil.getTableValue(418, currentStage, 7);
      int individualReq = ClipUtil.getTableValue(418, currentStage, 8);
      int requiredPoints = ClipUtil.getTableValue(418, currentStage, 9);
      int scoreStat = ClipUtil.getTableValue(416, mode, 2);
      int useHundredths = ClipUtil.getTableValue(416, mode, 0);
      int direction = ClipUtil.getTableValue(416, mode, 1);
      int modeName = ClipUtil.getTableValue(416, mode, 3);
      Bike actor = actors[0];
      int actualC1;
      int actualC2;

      switch(mode) {
      case 1:
      case 4:
      case 5:
         actualC2 = actualC1 = actor.trickPoints;
         break;
      case 2:
         actualC2 = actualC1 = actor.coins;
         break;
      case 3:
         actualC2 = actualC1 = actor.spinCount;
         break;
      default:
         actualC2 = actualC1 = toUnits(actor.score);
      }

      String hint = null;
      // Stage type 3 fails with a hint when the score is over the limit in column 10. Types 4 and
      // 10 fail while any required stat was never done in this ride.
      if(stageType != 4 && stageType != 10) {
         if(stageType == 3) {
            int limit = ClipUtil.getTableValue(418, currentStage, 10);
            if(toUnits(actor.score) > limit) {
               hint = formatValue(limit, 0);
            }
         }
      } else {
         int achieved = 0;
         for(int i = 0; i < 18; ++i) {
            if(actor.prevStats[i] > 0) {
               achieved |= 1 << i;
            }
         }

         StringBuffer missing;
         if((missing = buildMissingList(currentStage, achieved, false)).length() > 0) {
            hint = missing.toString();
         }
      }

      if(GameCore.isFlagSet(6)) {
         actualC2 = requiredPoints;
         actualC1 = requiredPoints;
         hint = null;
      } else if(GameCore.isFlagSet(5)) {
         actualC2 = individualReq;
         actualC1 = individualReq;
         hint = null;
      } else if(GameCore.isFlagSet(4)) {
         actualC2 = requiredScore;
         actualC1 = requiredScore;
         hint = null;
      }

      // rank 1 is the best; the direction factor flips the comparison for lower-is-better modes
      int rank = 0;
      int scaled;
      // For example, with direction -1 and thresholds 90, 80 and 70, a result of 75 passes -90 and
      // -80 but not -70, so it earns rank 2.
      if(hint == null && (scaled = actualC2 * direction) >= requiredScore * direction) {
         rank = 3;
         if(scaled >= individualReq * direction) {
            rank = 2;
            if(scaled >= requiredPoints * direction) {
               rank = 1;
            }
         }
      }

      String resultText = formatValue(actualC1, useHundredths);
      ClipUtil.setVar(295, ClipUtil.getText(modeName));
      ClipUtil.setVar(297, resultText);
      newBest = false;
      String rankText;
      // On failure, var 296 shows the hint, or the rank-3 target when there is no hint, and the
      // menu cursor goes to item 219.
      if(rank == 0) {
         rankText = hint;
         if(hint == null) {
            rankText = formatValue(requiredScore, scoreStat);
         }

         ClipUtil.setVar(296, rankText);
         Engine.setCursor(12, Engine.lookupItem(12, 219));
         return false;
      } else {
         rankText = ClipUtil.getText(ClipUtil.getTableValue(412, rank, 0));
         ClipUtil.setVar(298, rankText);
         applyRank(currentStage, rank);
         lastRank = rank;
         byte[] replay = null;
         // The run is sent along with the result only when ghosts are allowed and a run was kept.
         if(ghostAllowed && lastRun != null) {
            replay = lastRun;
         }

         // newBest records whether the engine accepted this result; command 12 reads it later
         // to queue the follow-up event.
         if(newBest = Engine.submitResult(currentStage, actualC1, replay, direction)) {
            ClipUtil.setTextArgs(29, rankText, resultText);
         }

         Engine.setCursor(12, Engine.lookupItem(12, 220));
         return true;
      }
   }

   /**
    * Grants a rank item only when the rank beats the stored one (a lower number) or none is
    * stored. Items 13, 11 and 9 stand for ranks 1, 2 and 3, and earlier items are left in place.
    */
   private static final void applyRank(int stageEntry, int achievedScore) {
      int currentRank = getRank(stageEntry);
      if(achievedScore != 0 && (achievedScore < currentRank || currentRank == 0)) {
         switch(achievedScore) {
         case 1:
            Engine.grantItem(13, stageEntry);
            break;
         case 2:
            Engine.grantItem(11, stageEntry);
            return;
         case 3:
            Engine.grantItem(9, stageEntry);
            return;
         }
      }

   }

   /**
    * Checks the items from best to worst, so a stage holding several reports its best rank; 0
    * means unranked.
    */
   private static int getRank(int stageEntry) {
      if(Engine.hasEntry(13, stageEntry)) {
         return 1;
      } else if(Engine.hasEntry(11, stageEntry)) {
         return 2;
      } else if(Engine.hasEntry(9, stageEntry)) {
         return 3;
      } else {
         return 0;
      }
   }

   /**
    * Type 0 formats a time, or text 314 for a negative value. Type 1 gives plain digits and type 2
    * fills template 41. Type 3 names ranks 1 to 3. Other values and types give null.
    */
   private static String formatValue(int value, int formatType) {
      String label = null;
      switch(formatType) {
      case 0:
         if(value < 0) {
            label = ClipUtil.getText(314);
            break;
         }

         label = ClipUtil.formatTime(value * 60);
         break;
      case 1:
         label = String.valueOf(value);
         break;
      case 2:
         ClipUtil.setTextArg(41, String.valueOf(value));
         label = ClipUtil.getText(41);
         break;
      case 3:
         switch(value) {
         case 1:
            label = ClipUtil.getText(163);
            return label;
         case 2:
            label = ClipUtil.getText(162);
            return label;
         case 3:
            label = ClipUtil.getText(161);
            return label;
         default:
            return label;
         }
      }

      return label;
   }

   /**
    * Adds points for each stage without a rule whose stored best beats its rank-3 target. The
    * points are the distance past the target times the type weight in column 10: direction 1, best
    * 120, target 100 and weight 3 give 60. A best of 0 adds nothing.
    */
   private static int computeCareerTotal() {
      int total = 0;

      for(int stage = 0; stage < Engine.STAGES; ++stage) {
         if(ClipUtil.findRow(421, 3, stage) < 0) {
            int type = ClipUtil.getTableValue(418, stage, 1);
            int weight = ClipUtil.getTableValue(417, type, 10);
            int points = 0;
            int direction = ClipUtil.getTableValue(416, ClipUtil.getTableValue(417, type, 3), 1);
            int best;
            if((best = Engine.getBest(stage, 0) * direction) != 0) {
               int target = ClipUtil.getTableValue(418, stage, 7) * direction;
               if(best > target) {
                  points = Math.abs(target - best) * weight;
               }
            }

            total += points;
         }
      }

      return total;
   }

   /**
    * Score mode 2 starts each bike's score at column 6 of the stage row. The shift and divide
    * cancel, so 45 stays 45. Other modes leave the score as begin set it.
    */
   private static final void initScores() {
      int scoreMode = ClipUtil.getTableValue(417, stageType, 4);

      for(int i = 0; i < actorCount; ++i) {
         Bike bike = actors[i];
         switch(scoreMode) {
         case 2:
            bike.score = (ClipUtil.getTableValue(418, currentStage, 6) << 10) / 1024;
         default:
            break;
         }
      }

   }

   /**
    * Clock mode 4 counts the score up by one each frame. Mode 5 counts it down, and at 0 it pauses
    * the bike and ends the run if that bike is the player. Paused bikes are not ticked.
    */
   private static final void tickClocks() {
      int clockMode = ClipUtil.getTableValue(417, stageType, 5);

      for(int i = 0; i < actorCount; ++i) {
         Bike actor;
         if(!(actor = actors[i]).paused) {
            switch(clockMode) {
            case 4:
               ++actor.score;
               break;
            case 5:
               --actor.score;
               if(actor.score <= 0) {
                  actor.score = 0;
                  actor.pause();
                  if(i == 0) {
                     onRunEnd();
                  }
               }
            }
         }
      }

   }

   /**
    * When reset is set, the whole HUD is marked for redraw and the ghost option is applied again.
    */
   public static final void onShow(boolean reset) {
      if(reset) {
         markDirty('\uffff');
         refreshGhostVisibility();
      }

   }

   /**
    * Restores the default option stats and clears the saved bike choice, both in memory and in
    * stats 18 and 19.
    */
   public static final void resetProgress() {
      Engine.setStat(5, 1);
      Engine.setStat(6, 1);
      Engine.setStat(15, 511);
      Engine.setStat(20, 1);
      savedScore = 0;
      savedBonus = 0;
      Engine.setStat(18, savedScore);
      Engine.setStat(19, savedBonus);
   }

   public static final void handleCommand(int command, int param) {
      switch(command) {
      case 9:
         break;
      case 10:
         // Command 10 reloads the menu text of the stage just played if browsing moved away, then
         // ends in the shared tail below.
         if(nextStage != currentStage) {
            selectStage(currentStage);
         }
         break;
      case 11:
         replaying = true;
         if(nextStage != currentStage) {
            selectStage(currentStage);
         }

         Engine.pushScreen(Engine.RIDE);
         return;
      case 12: {
         // After a ranked run on stages 7 to 36 that beats the stored rank, the next locked stages
         // are unlocked with item 15. It unlocks one stage, or two when the stage is ranked for
         // the first time and gets rank 1.
         if(lastRank != 0 && currentStage >= 7 && currentStage < 37 && (bestRank == 0 || bestRank > lastRank)) {
            int itemAlloc = 1;
            if(bestRank == 0 && lastRank == 1) {
               itemAlloc = 2;
            }

            int granted = 0;

            for(int stage = currentStage + 1; stage < 37; ++stage) {
               if(!checkCondition(7, stage)) {
                  Engine.grantItem(15, stage);
                  if(++granted >= itemAlloc) {
                     break;
                  }
               }
            }

            bestRank = lastRank;
            if(granted > 0 && tryUnlock(granted > 1?1:0)) {
               return;
            }
         }

         // Each of the 14 rows of table 420 names a group, or -1 for every stage outside groups
         // 213 and 217. A row with a required rank needs every matching stage ranked at least that
         // well. A row with rank 0 checks item 15 stage by stage and stops at the first stage that
         // has it. A complete row tries the unlock in column 2.
         for(int row = 0; row < 14; ++row) {
            int group = ClipUtil.getTableValue(420, row, 0);
            int requiredRank = ClipUtil.getTableValue(420, row, 1);
            int complete = 1;

            for(int stage = 0; stage < Engine.STAGES; ++stage) {
               int stageGroup = ClipUtil.getTableValue(418, stage, 0);
               if(group == -1 && stageGroup != 213 && stageGroup != 217 || group != -1 && group == stageGroup) {
                  if(requiredRank != 0) {
                     int rank;
                     if((rank = getRank(stage)) == 0 || rank == 4 || rank > requiredRank) {
                        complete = 0;
                        break;
                     }
                  } else {
                     if(Engine.hasEntry(15, stage)) {
                        break;
                     }

                     complete = 0;
                  }
               }
            }

            if(complete != 0 && tryUnlock(ClipUtil.getTableValue(420, row, 2))) {
               return;
            }
         }

         // An accepted new best queues event 19 first. If menus have been entered, it stores
         // whether the career total earns a bonus, for use on a later pass.
         if(newBest) {
            newBest = false;
            Engine.queueEvent(5, 19);
            Engine.flushEvents();
            if(Engine.menusEntered != 0) {
               pendingRestore = Engine.checkBonus(computeCareerTotal());
               return;
            }

            return;
         }

         // Ranking all 37 stages announces the milestone once and sets stat 21 so it does not
         // repeat.
         if(Engine.getStat(21) == 0) {
            int ranked = 0;

            for(int stage = 0; stage < 37; ++stage) {
               int rank;
               if((rank = getRank(stage)) > 0 && rank < 4) {
                  ++ranked;
               }
            }

            if(ranked == 37) {
               Engine.setStat(21, 1);
               ClipUtil.setVar(301, ClipUtil.getText(234));
               Engine.queueEvent(5, 18);
               return;
            }
         }

         Engine.saveProgress();
         if(pendingRestore) {
            pendingRestore = false;
            if(Engine.tryAutoPlay()) {
               return;
            }
         }

         // A stage with any rank offers the replay menu next.
         if(getRank(currentStage) != 0) {
            Engine.queueEvent(6, 12);
            return;
         }

         return;
      }
      case 15:
         Engine.queueEvent(7, getGroupMenu(currentStage));
         return;
      case 16: {
         // The last stage of a group moves the cursor to the next group in the group list.
         // Otherwise the cursor moves to the next unlocked stage inside the same group menu.
         if(isLastInGroup(currentStage)) {
            Engine.setCursor(6, Engine.findEntryByParam(6, getNextGroupMenu(currentStage)));
            Engine.queueEvent(6, 6);
            return;
         }

         int slot = getGroupMenu(currentStage);
         int adjusted = Engine.findEntryByParam(slot, nextStageAfter(currentStage));
         Engine.setCursor(slot, adjusted);
         Engine.queueEvent(6, slot);
         return;
      }
      case 35:
         fillPickupMenu(param);
         Engine.queueEvent(5, 27);
         return;
      case 43:
         Engine.queueEvent(5, param);
         return;
      // Picking a stage entry clears the rule first, so selectStage sets it again from the new
      // stage.
      case 44:
         activeRule = -1;
         selectStage(param);
         Engine.setBackTo(16, Engine.getState());
         Engine.queueEvent(5, 2);
         return;
      // Commits the bike choices made in menus 3 to 5. In state 4 it returns to menu 6; otherwise
      // it starts a normal ride.
      case 45:
         savedScore = backupScore;
         savedBonus = backupBonus;
         Engine.setStat(18, savedScore);
         Engine.setStat(19, savedBonus);
         if(Engine.getState() == 4) {
            Engine.queueEvent(5, 6);
            return;
         }

         replaying = false;
         Engine.pushScreen(Engine.RIDE);
         return;
      case 51:
         board.getPosition(pickResult);
         return;
      case 63:
         // Only while stage 36 is both loaded and selected: param 4 gives rank 3, param 5 rank 2
         // and anything else rank 1, applied to all 37 stages through applyRank.
         if(currentStage == nextStage && currentStage == 36) {
            int rank = 1;
            switch(param) {
            case 4:
               rank = 3;
               break;
            case 5:
               rank = 2;
               break;
            default:
               break;
            }

            for(int stage = 0; stage < 37; ++stage) {
               applyRank(stage, rank);
            }

            return;
         }

         return;
      // Clears the rule and the saved bike choice and selects stage 7 with back target 0, then
      // queues event 8.
      case 64:
         activeRule = -1;
         System.gc();
         selectStage(7);
         Engine.setBackTo(16, 0);
         savedScore = 0;
         savedBonus = 0;
         Engine.queueEvent(8, -1);
         return;
      default:
         return;
      }

      // Commands 9 and 10 end here: replaying is cleared, then the screen returns to the menu
      // unless an item in slot 17 sends event 3.
      replaying = false;
      if(Engine.hasItemIn(17, -1)) {
         Engine.queueEvent(5, 3);
         return;
      }

      savedScore = 0;
      Engine.pushScreen(Engine.RIDE);
   }

   /**
    * Row i of table 419 unlocks something. Column 2 of table 415, for the row's kind, says whether
    * it is tracked with item 17. A tracked unlock that was already granted returns false, so it is
    * not announced twice. A negative row returns false.
    */
   private static final boolean tryUnlock(int i) {
      if(i >= 0) {
         boolean needsEntry = ClipUtil.getTableValue(415, ClipUtil.getTableValue(419, i, 1), 2) != 0;
         if(!needsEntry) {
            announceUnlock(i);
            Engine.queueEvent(5, 18);
            return true;
         }

         if(!Engine.hasEntry(17, i)) {
            Engine.grantItem(17, i);
            announceUnlock(i);
            Engine.queueEvent(5, 18);
            return true;
         }
      }

      return false;
   }

   /**
    * Fills the message for the unlock kind and stores it in var 301: kind 1 shows a number, kind 2
    * unlocks a stage and shows its name, and kind 3 grants item 20 and shows its text.
    */
   private static final void announceUnlock(int row) {
      int kind = ClipUtil.getTableValue(419, row, 1);
      int textRef = ClipUtil.getTableValue(419, row, 0);
      int messageRef = ClipUtil.getTableValue(415, kind, 0);
      switch(kind) {
      case 1:
         ClipUtil.setTextArg(messageRef, String.valueOf(ClipUtil.getTableValue(419, row, 2)));
         break;
      case 2: {
         int stage = ClipUtil.getTableValue(419, row, 2);
         int type = ClipUtil.getTableValue(418, stage, 1);
         Engine.grantItem(15, stage);
         int ruleRow;
         int nameRef;
         if((ruleRow = ClipUtil.findRow(421, 3, stage)) >= 0) {
            nameRef = ClipUtil.getTableValue(421, ruleRow, 0);
         } else {
            nameRef = ClipUtil.getTableValue(417, type, 0);
         }

         ClipUtil.setTextArg(messageRef, ClipUtil.getText(nameRef));
         break;
      }
      case 3:
         pendingItem = ClipUtil.getTableValue(419, row, 2);
         Engine.grantItem(20, pendingItem);
         ClipUtil.setTextArg(messageRef, ClipUtil.getText(textRef));
      }

      ClipUtil.setVar(301, ClipUtil.getText(messageRef));
   }

   /**
    * Sets nextStage and activeRule, then fills the menu vars: stage name, rule title and text,
    * goal text, and the three rank targets. Stage type 3 shows its time limit and types 4 and 10
    * list the tricks they require.
    */
   private static final void selectStage(int levelIndex) {
      nextStage = levelIndex;
      activeRule = ClipUtil.findRow(421, 3, levelIndex);
      int type = ClipUtil.getTableValue(418, levelIndex, 1);
      int thirdTarget = ClipUtil.getTableValue(418, levelIndex, 7);
      int secondTarget = ClipUtil.getTableValue(418, levelIndex, 8);
      int firstTarget = ClipUtil.getTableValue(418, levelIndex, 9);
      int format = ClipUtil.getTableValue(416, ClipUtil.getTableValue(417, type, 3), 2);
      if(hasActiveRule()) {
         int titleRef = ClipUtil.getTableValue(421, activeRule, 1);
         int descRef = ClipUtil.getTableValue(421, activeRule, 2);
         ClipUtil.setVar(87, ClipUtil.getText(titleRef));
         ClipUtil.setVar(88, ClipUtil.getText(descRef));
      } else {
         ClipUtil.setVar(87, "");
         ClipUtil.setVar(88, "");
      }

      ClipUtil.setVar(85, ClipUtil.getText(ClipUtil.getTableValue(417, type, 0)));
      int goalRef = ClipUtil.getTableValue(417, type, 2);
      if(type == 3) {
         ClipUtil.setTextArg(goalRef, formatValue(ClipUtil.getTableValue(418, levelIndex, 10), 0));
      } else if(type == 4 || type == 10) {
         ClipUtil.setTextArg(goalRef, buildMissingList(levelIndex, 0, true).toString());
      }

      ClipUtil.setVar(299, ClipUtil.getText(goalRef));
      // Targets go from the rank-3 threshold to the rank-1 threshold, all in the format of the
      // stage's mode.
      String[] targets = new String[3];
      targets[0] = formatValue(thirdTarget, format);
      targets[1] = formatValue(secondTarget, format);
      targets[2] = formatValue(firstTarget, format);
      ClipUtil.setTextArgs(6, targets);
      ClipUtil.setVar(300, "");
      updateInfo(levelIndex);
   }

   /**
    * Column 10 of the stage row is read as a mask of the 18 trick stats. Each required stat not
    * set in flags adds one line. show picks the text in column 1 of table 410 rather than column
    * 0.
    */
   private static StringBuffer buildMissingList(int stage, int flags, boolean show) {
      StringBuffer buffer = new StringBuffer();
      int required = ClipUtil.getTableValue(418, stage, 10);

      for(int i = 0; i < 18; ++i) {
         int bit = 1 << i;
         if((required & bit) != 0 && (flags & bit) == 0) {
            buffer.append(ClipUtil.getText(ClipUtil.getTableValue(410, i, show?1:0)));
            buffer.append('\n');
         }
      }

      return buffer;
   }

   /**
    * Entering menus 3, 4 or 5 from a menu without side menus copies the saved choice into the
    * backups, so browsing can be committed or dropped. The icons are then refreshed with the
    * cursor on the current choice.
    */
   public static final void onEnterMenu(int slot, int param) {
      switch(slot) {
      case 3:
      case 4:
      case 5:
         if(!hasSideMenus(param)) {
            backupScore = savedScore;
            backupBonus = savedBonus;
         }

         if(slot == 4) {
            refreshSlots(4, 424, 0, backupBonus);
            return;
         }

         Engine.setBackTo(slot, 2);
         refreshSlots(5, 424, 0, backupBonus);
         refreshSlots(3, 411, 0, backupScore);
         return;
      case 12:
         // Param 2 reloads the text for the stage just played when browsing moved to another
         // stage.
         if(param == 2 && nextStage != currentStage) {
            selectStage(currentStage);
         }

         Engine.resetSlots(slot);
         return;
      default:
         if(slot == 14) {
            ClipUtil.setTextArg(10, ClipUtil.getText(Engine.getStat(6) != 0?144:145));
         }
      }

   }

   /**
    * Condition 9 tests nextStage rather than levelIndex. selectStage sets nextStage before calling
    * this, so the two match there. A ranked stage shows its stored best; any other shows texts 164
    * and 314.
    */
   private static void updateInfo(int levelIndex) {
      if(checkCondition(9, levelIndex)) {
         int mode = ClipUtil.getTableValue(417, ClipUtil.getTableValue(418, nextStage, 1), 3);
         int format = ClipUtil.getTableValue(416, mode, 0);
         int nameRef = ClipUtil.getTableValue(416, mode, 3);
         String best = formatValue(Engine.getBest(nextStage, 0), format);
         ClipUtil.setTextArgs(29, ClipUtil.getText(nameRef), best);
         return;
      }

      ClipUtil.setTextArgs(29, ClipUtil.getText(164), ClipUtil.getText(314));
   }

   /**
    * Each enabled entry with a value gets the icon from column `column` of that value's row in
    * table `table`. Disabled entries show the lock icon. The cursor lands on the entry matching
    * validItem, if any.
    */
   private static void refreshSlots(int slotIndex, int table, int column, int validItem) {
      int numEntries = Engine.slotCount(slotIndex);

      for(int entryIdx = 0; entryIdx < numEntries; ++entryIdx) {
         int itemValue;
         if((itemValue = Engine.getSlotValue(slotIndex, entryIdx)) != -1) {
            if(Engine.isSlotEnabled(slotIndex, entryIdx)) {
               Engine.setSlotIcon(slotIndex, entryIdx, ClipUtil.getTableValue(table, itemValue, column));
               if(validItem >= 0 && itemValue == validItem) {
                  Engine.setCursor(slotIndex, entryIdx);
               }
            } else {
               Engine.setSlotIcon(slotIndex, entryIdx, Engine.LOCK);
            }
         }
      }

   }

   /**
    * Conditions used by the menus. 6 means the menu lists at least one unlocked stage. 7 means a
    * stage index is in range and unlocked, or flag 1 is set. 8 means a later stage is unlocked. 17
    * means more than one bit of stat 20 is set. Unlisted ids report true.
    */
   public static final boolean checkCondition(int conditionId, int param) {
      switch(conditionId) {
      case 6: {
         int slotRef = param;
         int count = Engine.slotCount(param);

         for(int i = 0; i < count; ++i) {
            if(Engine.getSlotType(slotRef, i) == 44 && checkCondition(7, Engine.getSlotValue(slotRef, i))) {
               return true;
            }
         }

         return false;
      }
      case 7:
         return param < Engine.STAGES && (GameCore.isFlagSet(1) || Engine.hasEntry(15, param));
      case 8:
         return nextStageAfter(currentStage) > -1;
      case 9:
         return getRank(nextStage) != 0;
      case 11:
         return isPlaying();
      case 12:
         return true;
      case 13:
         return lastRun != null;
      case 14:
         return isReplaying();
      case 15:
         return !isReplaying();
      case 16:
         return ghostRun != null;
      case 17: {
         int unlocked = Engine.getStat(20);
         return GameCore.isFlagSet(2) || GameCore.bitCount(unlocked) > 1;
      }
      case 18:
         return GameCore.isFlagSet(2) || Engine.hasEntry(20, param);
      case 19:
         return true;
      default:
         return true;
      }
   }

   /**
    * Returns the first unlocked stage after index, or -1 when none remains.
    */
   private static final int nextStageAfter(int index) {
      for(int stage = index + 1; stage < Engine.STAGES; ++stage) {
         if(checkCondition(7, stage)) {
            return stage;
         }
      }

      return -1;
   }

   /**
    * Draws only when the full-screen flag is set: a fill, a top bar, a footer band and the strip
    * at the right edge. Menus 3, 5, 16 and 17 hide the footer sprite.
    */
   public static final void renderBackground(Graphics graphics, int mode) {
      if(Engine.getFullScreenFlag() != 0) {
         int height = GameCore.getHeight();
         int width = GameCore.getWidth();
         GameCore.fillBackground(-11534336);
         int barHeight = Engine.topBarHeight;
         int footerY = GameCore.getBottomLineY() - 4;
         graphics.setColor(-12451840);
         graphics.fillRect(0, 0, width, barHeight);
         graphics.fillRect(0, footerY, width, height - footerY);
         boolean showFooter = true;
         switch(mode) {
         case 3:
         case 5:
         case 16:
         case 17:
            showFooter = false;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            showFooter = true;
            break;
         default:
            break;
         }

         if(showFooter) {
            GameCore.drawSpriteWithAnchor(9, 0, GameCore.getBottomLineY(), 36);
         }

         drawStrip(graphics, width, barHeight, footerY);
      }
   }

   /**
    * While menus 3 to 5 are browsed, a highlighted type-45 entry is copied into the backup choice:
    * menu 3 sets the score, menus 4 and 5 the bonus. Menus with side menus get arrows on both
    * sides. Menu 27 is lifted to the screen bottom and draws its pickup icon. The result is always
    * false.
    */
   public static final boolean drawMenuOverlay(Graphics graphics, int slotRef, int slotIndex) {
      switch(slotRef) {
      case 3:
      case 4:
      case 5:
         if(Engine.getSlotType(slotRef, slotIndex) == 45) {
            if(slotRef == 3) {
               backupScore = Engine.getSlotValue(slotRef, slotIndex);
            }

            if(slotRef == 5 || slotRef == 4) {
               backupBonus = Engine.getSlotValue(slotRef, slotIndex);
            }
         }

         if(hasSideMenus(slotRef)) {
            int arrowWidth = GameCore.getItemWidth(1);
            int arrowHeight = GameCore.getItemFrameHeight(1);
            GameCore.drawSpriteAt(1, arrowWidth, Engine.topBarHeight + arrowHeight, 0);
            GameCore.drawSpriteAt(1, GameCore.getWidth() - arrowWidth, Engine.topBarHeight + arrowHeight, 1);
         }
         break;
      case 27: {
         Engine.setYOffset(GameCore.getHeight() - Engine.getMenuHeight(slotRef, 3));
         int value = Engine.getSlotValue(slotRef, 0);
         board.drawPickupIcon(value);
         break;
      }
      default:
         break;
      }

      return false;
   }

   /**
    * The board is created only once. A later call refreshes the status text and always resets the
    * clip to the area above the 30-pixel panel.
    */
   private static void setupBoard() {
      if(board == null) {
         createBoard();
      } else {
         refreshStatusText();
      }

      int width = GameCore.getWidth();
      int height = GameCore.getHeight();
      height -= 30;
      board.setClipRect(0, 0, width, height);
   }

   public static final int getMenuIndex() {
      return Engine.MAIN;
   }

   private static final void createBoard() {
      board = new Renderer();
   }

}
