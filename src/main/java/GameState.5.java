import javax.microedition.lcdui.Image;

public final class GameState extends GameCanvas implements Tables{
    public static int currentLayer = 2;
    
    public static Image spriteSheet;
    
    public static int activeCount;
    
    public Sprite[] effects;
    
    /**
     * Per-unit state rows, one row for each of the 15 unit slots.
     */
    public static int[][] unitStats;
    
    public int[][] pathPoints = new int[50][2];
    
    public int[] entityTimers;
    
    public int drawCount = 0;

    public static int frameOffsetCount;

    public static int[] frameTypes;
    public static int frameTypeCount;
    
    public static byte bonusLevel = 0;
    
    public static boolean firstFrame = true;
    public static int paused = 0;

    public Sprite2[][] animators;
    public PackedSprite hud;
    public Cursor cursor;
    public GameScreen behaviors;

    public static boolean battleEnded;
    public static boolean enemyWiped;
    public static boolean confirmShown;
    public static int clipHeight;
    public static int[][] anchorPoints;
    public static int accelStep;
    public static int decelStep;
    public static int cursorCol;
    public static int cursorRow;
    public static int bodyWidth;
    
    private void slideUnit(int screenHeight, int screenWidth, int unitIndex, int row, int direction, int move, int accel, int decel) {
      int horizontalMult = 1;
      int topBottomMove = 1;
      // Directions 64, 66, 68, 70, 72 and 73 measure against anchor 3, the top of the ellipse,
      // with clip type 62. Directions 65, 67, 69, 71, 74 and 75 use anchor 9, the bottom, with
      // clip type 63 and an offset of -1. Any other code leaves the reference at 1 and the offset
      // at +1.
      if (direction != 64 && direction != 66 && direction != 72 && direction != 70 && direction != 73 && direction != 68) {
        if (direction == 65 || direction == 67 || direction == 75 || direction == 74 || direction == 71 || direction == 69) {
          topBottomMove = -1;
          this.setClipForType(63);
          horizontalMult = anchorPoints[9][1];
        }
      } else {
        this.setClipForType(62);
        horizontalMult = anchorPoints[3][1];
      }
      if (this.overlapsClip(screenHeight, screenWidth, unitIndex, horizontalMult)) {
        // On any overlap the horizontal step is cleared before the position is corrected.
        unitStats[row][6] = 0;
        // The offset is reused as the push-back distance: reference y minus (accel + clipHeight +
        // offset). With reference 60, accel 4, clipHeight 10 and offset 1, column 8 drops by 45.
        topBottomMove = horizontalMult - (accel + clipHeight + topBottomMove);
        unitStats[row][8] -= topBottomMove;
        // The decel code turns directions 68, 69, 72 and 75 into 64 or 66. For decel values
        // outside both lists they stay as they are, and the velocity step below does not run for
        // them.
        if (direction == 75 || direction == 72 || direction == 69 || direction == 68) {
          if (decel != 8 && decel != 7 && decel != 4 && decel != 5) {
            if (decel == 10 || decel == 11 || decel == 2 || decel == 1) {
              direction = 66;
            }
          } else {
            direction = 64;
          }
        }
        // Only these eight codes reach adjustVelocity. The two groups measure the distance from
        // opposite sides and pass a different third argument.
        if (direction != 64 && direction != 65 && direction != 70 && direction != 71) {
          if (direction == 66 || direction == 67 || direction == 73 || direction == 74) {
            this.adjustVelocity(row, unitIndex - move, 0, 1);
          }
        } else {
          this.adjustVelocity(row, move + bodyWidth - unitIndex, 1, 1);
        }
      }
    }

    /**
     * Zero unless terrainClass returns 3, in which case 100 + base.
     */
    private int attackBonus(int set, int entry, int base) {
      return this.terrainClass(set, entry) != 3 ? 0 : 100 + base;
    }
    
    /**
     * Returns the first of the 15 slots that is empty (column 10 is 0) or whose state in column 4
     * is 3. When every slot is busy it runs a collection and hands back slot 0, so the caller
     * overwrites the unit already living there.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < 15; ++i) {
            if (unitStats[i][10] == 0) {
                return i;
            }
            if (unitStats[i][4] == 3) {
                return i;
            }
        }
        System.gc();
        return 0;
    }

    /**
     * Distances above 40 are treated as 40. Returns -1 when the stamina falls outside every band
     * for that distance.
     */
    private static int rangeBand(int dist, int stamina) {
      int candidate = -1;
      if (dist > 40) {
         dist = 40;
      }

      switch(dist) {
      case 40:
         if (stamina >= 50 && stamina <= 79) {
            candidate = 6;
         }
         break;
      case 60:
         if (stamina >= 50 && stamina <= 79) {
            candidate = 5;
         }
         break;
      case 80:
         if (stamina >= 60 && stamina <= 80) {
            candidate = 4;
         } else if (stamina >= 50 && stamina <= 59) {
            candidate = 3;
         }
         break;
      case 100:
         if (stamina >= 70 && stamina <= 80) {
            candidate = 2;
         } else if (stamina >= 50 && stamina <= 69) {
            candidate = 1;
         }
         break;
      }
      return candidate;
   }
    
    /**
     * Both edges are inclusive: x 10 with width 5 accepts px 10..15, six pixels.
     */
    public static boolean inRect(int x, int y, int rw, int rh, int px, int py) {
        return px >= x && px <= x + rw
            && py >= y && py <= y + rh;
    }

    // Fills anchorPoints[0..11] with points on an ellipse at 30-degree steps,
    // plus three extra anchors below the centre.
    private void layoutCells(int cx, int cy, int rx, int ry) {
        // Anchor k lies 30*k degrees counterclockwise from the right-hand point. Only 30 and 60
        // degrees are computed; the rest are mirrored, so anchorPoints needs at least 15 rows of
        // 2. With cx 100, cy 80, rx 40 and ry 20, anchor 0 is (140,80), 3 is (100,60), 6 is
        // (60,80), 9 is (100,100) and 14 is (100,105).
        int[][] corners = new int[2][2];

        for (int k = 0; k < 2; ++k) {
           corners[k][0] = cx + cosScaled(rx, 30 + 30 * k);
           corners[k][1] = cy + sinScaled(ry, 30 + 30 * k);
        }

        anchorPoints[0][0] = cx + rx;
        anchorPoints[0][1] = cy;
        anchorPoints[3][0] = cx;
        anchorPoints[3][1] = cy - ry;
        anchorPoints[6][0] = cx - rx;
        anchorPoints[6][1] = cy;
        anchorPoints[9][0] = cx;
        anchorPoints[9][1] = cy + ry;
        int dx = corners[0][0] - cx;
        int dy = cy - corners[0][1];
        anchorPoints[1][0] = corners[0][0];
        anchorPoints[1][1] = corners[0][1];
        anchorPoints[5][0] = cx - dx;
        anchorPoints[5][1] = cy - dy;
        anchorPoints[7][0] = cx - dx;
        anchorPoints[7][1] = cy + dy;
        anchorPoints[11][0] = cx + dx;
        anchorPoints[11][1] = cy + dy;
        dx = corners[1][0] - cx;
        dy = cy - corners[1][1];
        anchorPoints[2][0] = corners[1][0];
        anchorPoints[2][1] = corners[1][1];
        anchorPoints[4][0] = cx - dx;
        anchorPoints[4][1] = cy - dy;
        anchorPoints[8][0] = cx - dx;
        anchorPoints[8][1] = cy + dy;
        anchorPoints[10][0] = cx + dx;
        anchorPoints[10][1] = cy + dy;

        // The 60-degree point is recomputed 3 pixels further out and mirrored below the centre to
        // give anchors 12 and 13.
        for (int k = 0; k < 2; ++k) {
           corners[k][0] = cx + cosScaled(rx + 3, 30 + 30 * k);
           corners[k][1] = cy + sinScaled(ry + 3, 30 + 30 * k);
        }

        dx = corners[1][0] - cx;
        dy = cy - corners[1][1];
        anchorPoints[12][0] = cx - dx;
        anchorPoints[12][1] = cy + dy;
        anchorPoints[13][0] = cx + dx;
        anchorPoints[13][1] = cy + dy;
        anchorPoints[14][0] = anchorPoints[9][0];
        anchorPoints[14][1] = anchorPoints[9][1] + 5;
     }

     /**
      * Folds the angle into a 0..90 index of Tables.thresholds and sets the sign per quadrant. The
      * angle must be 0..360; above 360 the result is 0. The division by 10000 truncates toward
      * zero.
      */
     private static int cosScaled(int radius, int angle) {
      if (angle <= 90) {
         return radius * Tables.thresholds[90 - angle] / 10000;
      } else if (angle > 90 && angle <= 180) {
         return -radius * Tables.thresholds[angle - 90] / 10000;
      } else if (angle > 180 && angle <= 270) {
         return -radius * Tables.thresholds[270 - angle] / 10000;
      } else {
         return angle > 270 && angle <= 360 ? radius * Tables.thresholds[angle - 270] / 10000 : 0;
      }
   }

   /**
    * The sign is negative for 0..180 because screen y grows downward, so 90 degrees lands above
    * the centre.
    */
   private static int sinScaled(int radius, int angle) {
      if (angle <= 90) {
         return -radius * Tables.thresholds[angle] / 10000;
      } else if (angle > 90 && angle <= 180) {
         return -radius * Tables.thresholds[180 - angle] / 10000;
      } else if (angle > 180 && angle <= 270) {
         return radius * Tables.thresholds[angle - 180] / 10000;
      } else {
         return angle > 270 && angle <= 360 ? radius * Tables.thresholds[360 - angle] / 10000 : 0;
      }
   }

   // Directions follow the keypad: 2 up, 8 down, 6 left, 4 right.
   private boolean isDirectionHeld(int direction) {
      boolean isHeld = false;
      // Each direction also accepts a second key, and either one counts as held.
      switch(direction) {
      case 2:
         if (this.isUpHeld() || this.isSoftKeyHeld()) {
            isHeld = true;
         }
         break;
      case 4:
         if (this.isRightHeld() || this.isSelectKeyHeld()) {
            isHeld = true;
         }
         break;
      case 6:
         if (this.isLeftHeld() || this.isMenuKeyHeld()) {
            isHeld = true;
         }
         break;
      case 8:
         if (this.isDownHeld() || this.isOkKeyHeld()) {
            isHeld = true;
         }
      }
      return isHeld;
   }

   private void updateUnit(int i) {
      // Until the clear key is pressed, nothing else in this method runs for any unit. The press
      // ends the first frame and puts every live slot (column 10 nonzero, state not 3) into state
      // 16 with animation 135.
      if (firstFrame) {
         if (this.isClearKeyHeld()) {
        	 firstFrame = false;
         	 for(int j = 0; j < 15; ++j) {
                 if (unitStats[j][10] != 0 && unitStats[j][4] != 3) {
                	 unitStats[j][4] = 16;
                	 unitStats[j][0] = 135;
                	 animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
                 }
         	 }
             System.gc();
             return;
         }
      } else {
      // Column 4 is the unit state. States 2, 4, 5, 9 and 10 ignore input here.
      switch(unitStats[i][4]) {
         case 0: {
            int newAction = -1;
            // Up, down, left and right are tested in that order, so up wins when several are held.
            // Up and down change the vertical step (column 5) by accelStep; left and right change
            // the horizontal step (column 6) by decelStep.
            if (this.isDirectionHeld(2)) {
               unitStats[i][3] = 0;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.computeRange(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][5] += -accelStep;
            } else if (this.isDirectionHeld(8)) {
               unitStats[i][3] = 1;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.computeRange(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][5] += accelStep;
            } else if (this.isDirectionHeld(6)) {
               unitStats[i][3] = 2;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.computeRange(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][6] += -decelStep;
            } else if (this.isDirectionHeld(4)) {
               unitStats[i][3] = 3;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.computeRange(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][6] += decelStep;
            } else {
               // In mode 1 (column 12) the steps decay on every 10th tick of column 13; other
               // modes decay on every 5th tick. The horizontal step moves 1 toward zero and the
               // vertical step moves accelStep toward zero.
               if (unitStats[i][12] == 1) {
                  if (unitStats[i][13] % 10 == 0) {
                     // Once both steps are zero, the last facing kept in column 9 is restored, so
                     // the sprite faces where it last moved.
                     if (unitStats[i][9] != -1 && unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                        unitStats[i][3] = unitStats[i][9];
                        this.updateSprite(i, cursorCol, cursorRow);
                     }

                     // The steps are narrowed to byte here, so they must stay within -128..127.
                     byte stepY = (byte)unitStats[i][5];
                     byte stepX = (byte)unitStats[i][6];
                     if (stepX != 0) {
                        stepX = stepX < 0 ? (byte)(stepX + 1) : (byte)(stepX - 1);
                     }

                     if (stepY != 0) {
                        if (stepY < 0) {
                           stepY += accelStep;
                        } else if (stepY > 0) {
                           stepY -= accelStep;
                        }
                     }

                     if (stepX != 0) {
                        unitStats[i][6] = stepX;
                     }

                     if (stepY != 0) {
                        unitStats[i][5] = stepY;
                     }

                     unitStats[i][13]++;
                  } else {
                     unitStats[i][13]++;
                     if (unitStats[i][9] != -1 && unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                        unitStats[i][3] = unitStats[i][9];
                        this.updateSprite(i, cursorCol, cursorRow);
                     }
                  }
               } else if (unitStats[i][13] % 5 == 0) {
                  if (unitStats[i][12] == 2) {
                     this.updateSprite(i, cursorCol, cursorRow);
                  }

                  if (unitStats[i][6] != 0) {
                     if (unitStats[i][6] < 0) {
                        unitStats[i][6] += 1;
                     } else {
                        unitStats[i][6] += -1;
                     }
                  }

                  if (unitStats[i][5] != 0) {
                     if (unitStats[i][5] < 0) {
                        unitStats[i][5] += accelStep;
                     } else if (unitStats[i][5] > 0) {
                        unitStats[i][5] += -accelStep;
                     }
                  }

                  unitStats[i][13]++;
               } else {
                  unitStats[i][13]++;
               }

               if (unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                  if (unitStats[i][0] == this.computeRange(i, 5)) {
                     newAction = 0;
                  } else if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                     // Uses integer division by 20. Animation 60 with column 10 at 100 gives 100;
                     // with column 10 at 60 it gives 60 + 40 - 2 = 98.
                     newAction = unitStats[i][0] + 40 - (100 - unitStats[i][10]) / 20;
                  } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                     if (this.animators[1 + unitStats[i][16]][i].getFrame() >= GameScreen.bonusForLevel(unitStats[i][0])) {
                        newAction = 0;
                     }
                  } else if (unitStats[i][0] >= 142 && unitStats[i][0] <= 155) {
                     newAction = 95;
                  } else if (unitStats[i][0] >= 156 && unitStats[i][0] <= 169) {
                     newAction = 125;
                  } else if (unitStats[i][0] >= 170 && unitStats[i][0] <= 183) {
                     newAction = 110;
                  } else if (unitStats[i][0] >= 184 && unitStats[i][0] <= 197) {
                     newAction = 130;
                  }

                  unitStats[i][3] = -1;
               } else if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                  newAction = unitStats[i][0] + 40 - (100 - unitStats[i][10]) / 20;
               } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                  if (this.animators[1 + unitStats[i][16]][i].getFrame() >= GameScreen.bonusForLevel(unitStats[i][0])) {
                     newAction = 5;
                  }
               } else if (unitStats[i][0] >= 142 && unitStats[i][0] <= 155) {
                  newAction = 95;
               } else if (unitStats[i][0] >= 156 && unitStats[i][0] <= 169) {
                  newAction = 125;
               } else if (unitStats[i][0] >= 170 && unitStats[i][0] <= 183) {
                  newAction = 110;
               } else if (unitStats[i][0] >= 184 && unitStats[i][0] <= 197) {
                  newAction = 130;
               }
            }

            // Facing 0..3 is remembered in column 9 and column 11 is cleared. Facing -1 keeps the
            // previous column 9 value for the restore above.
            switch(unitStats[i][3]) {
               case 0:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 1:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 2:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 3:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
            }

            // Animation 273 goes back to action 0 once it passes its frame threshold, overriding
            // any choice made above.
            if (unitStats[i][0] == this.computeRange(i, 273) && this.animators[1 + unitStats[i][16]][i].getFrame() > GameScreen.bonusForLevel(273)) {
               newAction = 0;
            }

            // -1 keeps the current animation. Any other action is mapped through computeRange
            // before the animator is switched.
            if (newAction != -1) {
               unitStats[i][0] = this.computeRange(i, newAction);
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            }
            break;
         }
         case 1: {
            if (unitStats[i][3] != -1) {
               unitStats[i][9] = unitStats[i][3];
            }

            int facing = unitStats[i][3];
            if (this.isDirectionHeld(2)) {
               facing = 0;
            } else if (this.isDirectionHeld(8)) {
               facing = 1;
            } else if (this.isDirectionHeld(6)) {
               facing = 2;
            } else if (this.isDirectionHeld(4)) {
               facing = 3;
            } else {
               // Releasing every direction drops the unit back to state 0, where the steps decay.
               unitStats[i][4] = 0;
            }

            if (facing != unitStats[i][3]) {
               unitStats[i][3] = facing;
               switch(facing) {
                  case 0:
                     unitStats[i][4] = 1;
                     unitStats[i][0] = this.computeRange(i, 5);
                     unitStats[i][5] += -accelStep;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 1:
                     if (unitStats[i][0] == this.computeRange(i, 55)) {
                        unitStats[i][0] = this.computeRange(i, 55);
                     } else if (unitStats[i][0] == this.computeRange(i, 5)) {
                        unitStats[i][0] = this.computeRange(i, 5);
                     }

                     unitStats[i][5] += accelStep;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 2:
                     unitStats[i][4] = 1;
                     if (unitStats[i][0] == this.computeRange(i, 5)) {
                        unitStats[i][0] = this.computeRange(i, 5);
                     }

                     unitStats[i][6] += -decelStep;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 3:
                     if (unitStats[i][0] == this.computeRange(i, 5)) {
                        unitStats[i][0] = this.computeRange(i, 5);
                     }

                     unitStats[i][4] = 1;
                     unitStats[i][0] = this.computeRange(i, 5);
                     unitStats[i][6] += decelStep;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
               }
            } else {
               this.updateSprite(i, cursorCol, cursorRow);
            }

            // A nonzero paused skips the animation transitions below; the input and step changes
            // above still apply.
            if (paused == 0) {
               if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                  int animFacing = -1;
                  // These are the facing bands of the 55..94 range: 55-69 is facing 0, 70-84
                  // facing 1, 85-89 facing 2 and 90-94 facing 3. A mismatch adds 40, so 60 becomes
                  // 100. That lands in the 95..134 range, which returns to action 5 once its frame
                  // threshold is reached.
                  if (unitStats[i][0] >= 55 && unitStats[i][0] <= 69) {
                     animFacing = 0;
                  } else if (unitStats[i][0] >= 70 && unitStats[i][0] <= 84) {
                     animFacing = 1;
                  } else if (unitStats[i][0] > 84 && unitStats[i][0] <= 89) {
                     animFacing = 2;
                  } else if (unitStats[i][0] > 89) {
                     animFacing = 3;
                  }

                  if (unitStats[i][3] != animFacing) {
                     unitStats[i][0] += 40;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                  if (this.animators[1 + unitStats[i][16]][i].getFrame() >= GameScreen.bonusForLevel(unitStats[i][0])) {
                     unitStats[i][0] = this.computeRange(i, 5);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.computeRange(i, 142) && unitStats[i][0] <= this.computeRange(i, 155)) {
                  if (unitStats[i][3] != 0 || unitStats[i][5] < -2 && unitStats[i][3] == 0) {
                     unitStats[i][0] = this.computeRange(i, 95);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= 198 && unitStats[i][0] <= 297) {
                  // The 198..297 range ends at frame 300 rather than at a per-animation threshold.
                  if (this.animators[1 + unitStats[i][16]][i].getFrame() >= 300) {
                     unitStats[i][0] = this.computeRange(i, 5);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.computeRange(i, 156) && unitStats[i][0] <= this.computeRange(i, 169)) {
                  if (unitStats[i][3] != 2) {
                     unitStats[i][0] = this.computeRange(i, 125);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.computeRange(i, 184) && unitStats[i][0] <= this.computeRange(i, 197)) {
                  if (unitStats[i][3] != 3) {
                     unitStats[i][0] = this.computeRange(i, 130);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.computeRange(i, 170) && unitStats[i][0] <= this.computeRange(i, 183)) {
                  if (unitStats[i][3] != 1 || unitStats[i][5] > 2 && unitStats[i][3] == 1) {
                     unitStats[i][0] = this.computeRange(i, 110);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if ((unitStats[i][0] == this.computeRange(i, 303) || unitStats[i][0] == this.computeRange(i, 313)) && this.animators[1 + unitStats[i][16]][i].getFrame() >= GameScreen.bonusForLevel(unitStats[i][0])) {
                  unitStats[i][0] = this.computeRange(i, 5);
                  this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
               }
            }
            break;
         }
         case 2:
            return;
         case 4:
            return;
         case 5:
            return;
         case 8: {
            // side = (animation - 35) / 5 with truncation, so 35..39 give 0, 40..44 give 1, 45..49
            // give 2 and 50..54 give 3. Sides 0 and 1 accept only up and down; sides 2 and 3
            // accept only left and right.
            int side = unitSide(unitStats[i][0]);
            if (this.isDirectionHeld(2) && (side == 1 || side == 0)) {
               unitStats[i][3] = 0;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.computeRange(i, 5);
               unitStats[i][5] += -accelStep;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(8) && (side == 1 || side == 0)) {
               unitStats[i][3] = 1;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.computeRange(i, 5);
               unitStats[i][5] += accelStep;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(6) && (side == 2 || side == 3)) {
               unitStats[i][3] = 2;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.computeRange(i, 5);
               unitStats[i][6] += -decelStep;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(4) && (side == 2 || side == 3)) {
               unitStats[i][3] = 3;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.computeRange(i, 5);
               unitStats[i][6] += decelStep;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            }
            break;
         }
         case 9:
            return;
         case 10:
            return;
         case 18:
            // State 18 only turns and steps, and leaves the animation unchanged. A direct reversal
            // is refused: up while facing down, down while facing up, left while facing right,
            // right while facing left.
            if (this.isDirectionHeld(2) && unitStats[i][3] != 1) {
               unitStats[i][3] = 0;
               unitStats[i][5] += -accelStep;
            } else if (this.isDirectionHeld(8) && unitStats[i][3] != 0) {
               unitStats[i][3] = 1;
               unitStats[i][5] += accelStep;
            } else if (this.isDirectionHeld(6) && unitStats[i][3] != 3) {
               unitStats[i][3] = 2;
               unitStats[i][6] += -decelStep;
            } else if (this.isDirectionHeld(4) && unitStats[i][3] != 2) {
               unitStats[i][3] = 3;
               unitStats[i][6] += decelStep;
            }
            break;
         default:
            break;
         }

      }
   }

   private static int unitSide(int value) {
      return (value - 35) / 5;
   }

}
