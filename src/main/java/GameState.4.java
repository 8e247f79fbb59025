import javax.microedition.lcdui.Image;

public final class GameState extends GameCanvas implements Tables
{
	public static int mode = 2;
	public static Image sharedImage;
	public static int counter;
	public Entity[] entities;
	public static int[][] unitStats;
	public int[] slots;
	public static int[][] grid;
	public static int selection = 0;
	public static int[] order;
	public static int state;
	/**
	 * Indexed [1 + unitStats[j][16]][j]: the row comes from the unit's column 16 and the column is
	 * the unit index.
	 */
	public PackedSprite[][] animators;
	public FrameSet[] frameSets;
	public FrameSet activeFrameSet;
	public int activeCount = 0;
	public static int clipHeight;
	/**
	 * Each row is an [x, y] point in screen pixels. Adding the camera offset and shifting right by
	 * 4 gives its tile.
	 */
	public static int[][] anchorPoints;
	public static int accelStep;
	public static int decelStep;
	public static int cameraX;
	public static int cameraY;
	public static int bodyWidth;
	public static int bodyHeight;

	/**
	 * Resolves unit j touching tile (tx2, ty) while moving in direction code0, with (result,
	 * result0) as the probed screen point. It may change unitStats[j] columns 0, 5, 6, 7, 8 and
	 * 12, the unit's animator, the current clip type and the sprite slots. It returns 100 + code0
	 * when the tile above or below has terrain class 3 (code0 6 gives 106). It returns
	 * attackBonusAt's value where that is delegated, and 0 otherwise.
	 */
	private int resolveCollision(int j, int tx2, int ty, int result, int result0, int code0) {
		int attackBonus = 0;
		// Screen origin of the tile. Tiles are 16 pixels, so tx2 5 with cameraX 40 gives 5*16-40 =
		// 40. bny0 keeps the original ty even where ty is bumped later.
		int anx0 = (tx2<<4) - cameraX, bny0 = (ty<<4) - cameraY;

		int block = tileAt2(tx2, ty);
		// some tiles collide as a plain block when hit from these directions
		if (block != 63 && (block != 62 || code0 != 1 && code0 != 5 && code0 != 0 && code0 != 6) && (block != 67 || code0 != 11))
			setClipForType(block);
		else
			setClipForType(61);

		if (overlapsClip(tx2, ty, result, result0)) {
			int quadrant = quadrantOf(unitStats[j][5], unitStats[j][6]);

			if (code0 == 0) {
				if (block == 69 || block == 67 || block == 63) {
					attackBonus = 100 + code0;
					if (quadrant == 1) {
						if (block == 63) {
							// Only units above level 40 are stopped by a side hit on 63. At
							// exactly 40, only the quadrant 3 check below applies.
							if (unitStats[j][10] > 40) {
								unitStats[j][5] = 0;
								int diff = result - (anx0 - (1 + bodyWidth >> 1));
								unitStats[j][7] -= diff;
							}
						} else {
							int y = anchorPoints[9][1];
							int y3 = bny0 + (bodyWidth>>1) - 1;
							adjustVelocity(j, magnitude(y - y3), 2, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 - 1);
						}
					} else if (quadrant == 3) {
						if (block == 63) {
							if (unitStats[j][10] >= 40) {
								setClipForType(63);
								if (overlapsClip(tx2, ty, result, result0)) {
									adjustVelocity(j, result - (anx0 - 1), 0, 1);
									unitStats[j][6] = 0;
								}
							}
						} else if (overlapsClip(tx2, ty, result, result0)) {
							adjustVelocity(j, result - (anx0 - 1), 0, 1);
							if (block != 69)
								unitStats[j][6] = 0;
						}
					}
				} else if (block == 66 || block == 68) {
					if (quadrant == 1 || quadrant == 3) {
						unitStats[j][5] = 0;
						unitStats[j][7] -= result - (anx0 - 1);
						int y2 = anchorPoints[3][1];
						adjustVelocity(j, magnitude(bny0 + (bodyWidth>>1) + 1 - y2), 3, 1);
					} else if (quadrant == 2) {
						adjustVelocity(j, result - (anx0 - 1), 0, 1);
					}
				} else if (block == 62) {
					if (terrainClass(tx2, ty + 1) == 3)
						attackBonus = 100 + code0;
				} else if (block == 73 || block == 74) {
					if (quadrant == 1) {
						int y2 = anchorPoints[3][1];
						int lastRow = block == 74 ? bodyHeight + bny0 + 1 : bny0 + 1;
						int heightTotal = lookupOffset(unitStats[j][10], 1);
						// Contact height as a share of twice the unit height, in percent.
						// lastRow-y2 of 12 with heightTotal 10 gives 1200/20 = 60. lookupOffset
						// must not return 0 here, or the integer division throws
						// ArithmeticException.
						int percentage = (lastRow - y2) * 100 / (heightTotal << 1);
						if (block == 74)
							setClipForType(63);
						else
							setClipForType(62);
						if (overlapsClip(tx2, ty, result, result0)) {
							// current animation is not one of this set
							if (unitStats[j][0] != 183 && unitStats[j][0] != 182 && unitStats[j][0] != 180 && unitStats[j][0] != 181
									&& unitStats[j][0] != 170 && unitStats[j][0] != 173 && unitStats[j][0] != 175 && unitStats[j][0] != 174
									&& unitStats[j][0] != 171 && unitStats[j][0] != 172 && unitStats[j][0] != 176 && unitStats[j][0] != 177
									&& unitStats[j][0] != 178 && unitStats[j][0] != 179) {
								int xOrY = 0;
								// Readings under 50 are mirrored and flagged with xOrY, so
								// rangeBand only sees the upper half. For example, 30 becomes 70
								// with xOrY 1.
								if (percentage < 50) {
									xOrY = 1;
									percentage = 100 - percentage;
								}
								int index1;
								if ((index1 = rangeBand(unitStats[j][10], percentage)) != -1) {
									// A mirrored hit adds a per-level offset from counts: level 40
									// reads counts[3] and level 20 reads counts[4]. The row offset
									// added next selects the tile family. Offsets are 0 for 70/71,
									// 7 for 72, 14 for 73/74 and 21 for 75.
									int offset = xOrY == 0 ? 0 : counts[5 - unitStats[j][10] / 20];
									index1 += 14;
									// With xOrY 1, column 0 of the row is shifted by the counts
									// offset. Otherwise it is used as is.
									unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
									animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
									unitStats[j][5] = 0;
									unitStats[j][6] = 0;
								} else {
									adjustVelocity(j, anchorPoints[9][1] - (bny0 + (bodyHeight >> 1) - 1), 2, 1);
								}
							} else if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
								int xOrY = 0;
								if (percentage < 50) {
									xOrY = 1;
									percentage = 100 - percentage;
								}
								int index1 = rangeBand(unitStats[j][10], percentage);
								// A mirrored hit swaps which table column feeds xoor and which
								// feeds yoor.
								int xoor = tables[index1][xOrY == 0 ? 2 : 1];
								int yoor = tables[index1][xOrY == 0 ? 1 : 2];
								// The result packs two values. The low word goes to x and the high
								// word to y.
								int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
								int x = lowWord(packed);
								int y = highWord(packed);
								// The smaller of xoor/yoor goes to a free slot, and only if
								// findFreeSlot returns below 15. The larger is always written back
								// to unit j, so j is reinitialised even when no second sprite is
								// made.
								int n = findFreeSlot();
								int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
								int[] attachPoints = new int[5];
								// Attach point 1 positions the spawned piece. Attach point 0, read
								// at the second fillPieces call, positions unit j.
								frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
								int xx2 = attachPoints[0], yy2 = attachPoints[1];
								int uposX = unitStats[j][7], uposY = unitStats[j][8];
								int frameCode = xoor <= yoor ? xoor : yoor;
								// When xoor equals yoor, both pieces take frameCode xoor and
								// position x.
								int framePos = frameCode == xoor ? x : y;
								if (n < 15)
									initSprite(n, 1, frameCode, 1, 4, 0, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
								n = j;
								frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
								xx2 = attachPoints[0];
								yy2 = attachPoints[1];
								frameCode = xoor > yoor ? xoor : yoor;
								framePos = frameCode == xoor ? x : y;
								initSprite(n, 1, frameCode, 1, 4, 0, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
							}
							unitStats[j][5] = 0;
							// Shifts column 7 by the gap between result and the pixel just left of
							// the tile. Result 52 with anx0 48 moves it by -5, so result would sit
							// at 47.
							unitStats[j][7] -= result - (anx0 - 1);
						} else if (block == 74) {
							adjustVelocity(j, anchorPoints[9][1] - (bny0 + (bodyHeight >> 1) - 1), 2, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] += anx0 - result;
						} else if (block == 73) {
							adjustVelocity(j, magnitude(anchorPoints[3][1] - (bny0 + 6)), 3, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] += anx0 - result;
						}
					} else if (quadrant == 3) {
						setClipForType(61);
						if (overlapsClip(tx2, ty, result, result0)) {
							adjustVelocity(j, result - (anx0 - 1), 0, 1);
						}
					} else if (quadrant == 2 && overlapsClip(tx2, ty, result, result0)) {
						adjustVelocity(j, result - (anx0 - 1), 0, 1);
					}
				} else if (block == 72) {
					setClipForType(61);
					if (overlapsClip(tx2, ty, result, result0) && (quadrant == 1 || quadrant == 3)) {
						int y2 = anchorPoints[3][1];
						int tval = magnitude(y2 - (bny0 + 6));
						if (y2 <= bny0 + 6) {
							adjustVelocity(j, tval, 3, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 - 1);
						}
					}
				} else if (block == 61) {
					int neighbors;
					// Animation choice by blocked neighbours: none picks range 70, three picks 80,
					// any other count picks 75.
					if ((neighbors = countBlockedNeighbors()) == 0) {
						// setAnimation runs only when the id changes, not on every contact.
						if (unitStats[j][0] != computeRange(j, 70)) {
							unitStats[j][0] = computeRange(j, 70);
							animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
						}
					} else if (neighbors != 0 && unitStats[j][0] != computeRange(j, neighbors == 3 ? 80 : 75)) {
						unitStats[j][0] = computeRange(j, neighbors == 3 ? 80 : 75);
						animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
					}
					// When flag 12 is 1, the unit keeps moving at -accelStep instead of stopping.
					if (unitStats[j][12] == 1) {
						unitStats[j][5] = -accelStep;
					} else {
						unitStats[j][5] = 0;
					}
					unitStats[j][7] -= result - (anx0 - 1);
				} else if (block == 75) {
					if (quadrant == 1 || quadrant == 2) {
						int below = terrainClass((anchorPoints[6][0] + cameraX) >> 4, (anchorPoints[6][1] + cameraY) >> 4);
						if (tileAt2((anchorPoints[0][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) == 75) {
							setClipForType(63);
						} else {
							setClipForType(61);
							// Where the anchor-0 tile is not 75, the overlap test checks the row
							// below with a 61 clip. bny0 still refers to the original row.
							ty++;
						}
						if (below == 0 && overlapsClip(tx2, ty, anchorPoints[0][0], anchorPoints[9][1])) {
							int y = anchorPoints[9][1];
							int y3 = bny0 + (bodyWidth>>1) - 1;
							adjustVelocity(j, magnitude(y - y3), 2, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 - 1);
						}
					}
				}
			} else if (code0 == 6) {
				if (block == 65) {
					if (quadrant == 0 || quadrant == 2) {
						int y = anchorPoints[9][1];
						adjustVelocity(j, magnitude(y - (bny0 + (bodyWidth>>1) - 1)), 2, 1);
						unitStats[j][5] = 0;
						// Same correction from the other side: result ends at anx0 + bodyWidth.
						unitStats[j][7] -= result - (anx0 + bodyWidth);
					} else if ((quadrant == 1 || quadrant == 3)
							&& terrainClass((anchorPoints[5][0] + cameraX) >> 4, (anchorPoints[5][1] + cameraY) >> 4) == 0) {
						adjustVelocity(j, anx0 + bodyWidth + 2 - result, 1, 1);
						unitStats[j][6] = 0;
						unitStats[j][8] -= result0 - (bny0 - 1);
					}
				} else if (block == 69 || block == 75) {
					if (quadrant == 0 || quadrant == 2) {
						int below = terrainClass((anchorPoints[0][0] + cameraX) >> 4, (anchorPoints[0][1] + cameraY) >> 4);
						if (tileAt2((anchorPoints[6][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) == 75) {
							setClipForType(63);
						} else {
							setClipForType(61);
							ty++;
						}
						if (below == 0 && overlapsClip(tx2, ty, anchorPoints[6][0], anchorPoints[9][1])) {
							int y = anchorPoints[9][1];
							adjustVelocity(j, magnitude(y - (bny0 + (bodyWidth>>1) - 1)), 2, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 + bodyWidth);
						}
					}
				} else if (block == 64 || block == 68) {
					if (quadrant == 0 || quadrant == 3) {
						if (terrainClass(tx2, ty + 1) == 3)
							attackBonus = 100 + code0;
						int y2 = anchorPoints[3][1];
						adjustVelocity(j, magnitude(bny0 + (bodyWidth>>1) + 1 - y2), 3, 1);
						unitStats[j][5] = 0;
						unitStats[j][7] -= result - (anx0 + bodyWidth);
					} else if ((quadrant == 2 || quadrant == 1)
							&& terrainClass((anchorPoints[5][0] + cameraX) >> 4, (anchorPoints[5][1] + cameraY) >> 4) == 0) {
						adjustVelocity(j, anx0 + bodyWidth + 2 - result, 1, 1);
						unitStats[j][6] = 0;
						unitStats[j][8] -= result0 - (bny0 + bodyHeight);
					}
				} else if (block == 70 || block == 71) {
					if (quadrant == 0 || quadrant == 2) {
						int y2 = anchorPoints[3][1];
						int lastRow = block == 71 ? bodyHeight + bny0 + 1 : bny0 + 1;
						int heightTotal = lookupOffset(unitStats[j][10], 1);
						int percentage = (lastRow - y2) * 100 / (heightTotal << 1);
						if (block == 71)
							setClipForType(63);
						else
							setClipForType(62);
						if (overlapsClip(tx2, ty, result, result0)) {
							// current animation is not one of this set
							if (unitStats[j][0] != 155 && unitStats[j][0] != 154 && unitStats[j][0] != 153 && unitStats[j][0] != 152
									&& unitStats[j][0] != 142 && unitStats[j][0] != 145 && unitStats[j][0] != 147 && unitStats[j][0] != 146
									&& unitStats[j][0] != 143 && unitStats[j][0] != 144 && unitStats[j][0] != 148 && unitStats[j][0] != 149
									&& unitStats[j][0] != 150 && unitStats[j][0] != 151) {
								int xOrY = 0;
								if (percentage < 50) {
									xOrY = 1;
									percentage = 100 - percentage;
								}
								int index1;
								if ((index1 = rangeBand(unitStats[j][10], percentage)) != -1) {
									int offset = xOrY == 0 ? 0 : counts[5 - unitStats[j][10] / 20];
									unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
									animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
									unitStats[j][5] = 0;
									unitStats[j][6] = 0;
								} else {
									adjustVelocity(j, anchorPoints[9][1] - (bny0 + (bodyHeight >> 1) - 1), 2, 1);
								}
							} else if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
								int xOrY = 0;
								if (percentage < 50) {
									xOrY = 1;
									percentage = 100 - percentage;
								}
								int index1 = rangeBand(unitStats[j][10], percentage);
								int xoor = tables[index1][xOrY == 0 ? 2 : 1];
								int yoor = tables[index1][xOrY == 0 ? 1 : 2];
								int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
								int x = lowWord(packed);
								int y = highWord(packed);
								int n = findFreeSlot();
								int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
								int[] attachPoints = new int[5];
								frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
								int xx2 = attachPoints[0], yy2 = attachPoints[1];
								int uposX = unitStats[j][7], uposY = unitStats[j][8];
								int frameCode = xoor <= yoor ? xoor : yoor;
								int framePos = frameCode == xoor ? x : y;
								if (n < 15)
									initSprite(n, 1, frameCode, 0, -4, 0, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
								n = j;
								frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
								xx2 = attachPoints[0];
								yy2 = attachPoints[1];
								frameCode = xoor > yoor ? xoor : yoor;
								framePos = frameCode == xoor ? x : y;
								initSprite(n, 1, frameCode, 0, -4, 0, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
							}
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 + bodyWidth);
						} else if (block == 71) {
							adjustVelocity(j, anchorPoints[9][1] - (bny0 + (bodyHeight >> 1) - 1), 2, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] += anx0 + bodyWidth - result;
						} else if (block == 70) {
							adjustVelocity(j, magnitude(anchorPoints[3][1] - (bny0 + 7)), 3, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] += anx0 + bodyWidth - result;
						}
					} else if (quadrant == 3) {
						setClipForType(61);
						if (overlapsClip(tx2, ty, result, result0)) {
							// The overlap depth is measured from the tile's right edge.
							adjustVelocity(j, bodyWidth - (result - ((tx2 << 4) - cameraX)), 1, 1);
						}
					} else if (quadrant == 2) {
						setClipForType(61);
						if (overlapsClip(tx2, ty, result, result0)) {
							adjustVelocity(j, bodyWidth - (result - ((tx2 << 4) - cameraX)), 1, 1);
						}
					}
				} else if (block == 72) {
					setClipForType(61);
					if (overlapsClip(tx2, ty, result, result0) && (quadrant == 0 || quadrant == 3)) {
						int width = lookupOffset(unitStats[j][10], 0);
						int height = lookupOffset(unitStats[j][10], 1);
						// Marks a unit-sized rectangle ending 2 pixels above the unit's screen y.
						// Screen y 100 with height 20 covers 78 to 98.
						markRect(unitStats[j][7] - cameraX, unitStats[j][8] - cameraY - (height + 2), width, height);
						int y2 = anchorPoints[3][1];
						int tval = magnitude(y2 - (bny0 + 6));
						if (y2 <= bny0 + 6) {
							adjustVelocity(j, tval, 3, 1);
							unitStats[j][5] = 0;
							unitStats[j][7] -= result - (anx0 + bodyWidth);
						}
					}
				} else if (block == 63) {
					if (tileAt2(tx2, ty - 1) == 3)
						attackBonus = 100 + code0;
					if (quadrant == 0) {
						if (unitStats[j][10] > 40) {
							unitStats[j][5] = 0;
							// Moves column 7 so result ends half a body width plus one past the
							// tile's right edge. This only applies above level 40.
							int diff = anx0 + bodyWidth + (bodyWidth >> 1) + 1 - result;
							unitStats[j][7] += diff;
						}
					} else if (quadrant == 3 && block == 63 && unitStats[j][10] >= 40) {
						setClipForType(63);
						if (overlapsClip(tx2, ty, result, result0)) {
							adjustVelocity(j, anx0 + bodyWidth - result, 1, 1);
							unitStats[j][6] = 0;
							unitStats[j][8] -= result0 - bny0;
						}
					}
				} else if (block == 62) {
					if (terrainClass(tx2, ty + 1) == 3)
						attackBonus = 100 + code0;
				} else if (block == 61) {
					int neighbors;
					if ((neighbors = countBlockedNeighbors()) == 0) {
						if (unitStats[j][0] != computeRange(j, 55)) {
							unitStats[j][0] = computeRange(j, 55);
							animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
						}
					} else if (neighbors != 0 && unitStats[j][0] != computeRange(j, neighbors == 3 ? 65 : 60)) {
						unitStats[j][0] = computeRange(j, neighbors == 3 ? 65 : 60);
						animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
					}
					if (unitStats[j][12] == 1) {
						unitStats[j][5] = accelStep;
					} else {
						unitStats[j][5] = 0;
					}
					unitStats[j][7] -= result - (anx0 + bodyWidth);
				}
			} else if (code0 == 3) {
				if (block == 64 || block == 66 || block == 70 || block == 73) {
					slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
				} else if (block == 68) {
					setClipForType(62);
					if (overlapsClip(tx2, ty, result, result0)) {
						if (unitStats[j][0] != computeRange(j, 85)) {
							unitStats[j][0] = computeRange(j, 85);
							animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
						}
						if (unitStats[j][12] == 1) {
							unitStats[j][6] = decelStep;
						} else {
							unitStats[j][6] = 0;
						}
						unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
					}
				} else if (block == 72) {
					setClipForType(62);
					if (overlapsClip(tx2, ty, result, result0) && (quadrant == 2 || quadrant == 0 || quadrant == 1)) {
						int anchorX = anchorPoints[0][0];
						int centerX = anx0 + (bodyWidth >> 1);
						int widthTotal = lookupOffset(unitStats[j][10], 0);
						// Horizontal offset of the tile centre from anchor 0, as a share of twice
						// the unit width. A gap of 9 with width 15 gives 900/30 = 30, which is
						// then mirrored to 70.
						int percentage = magnitude(centerX - anchorX) * 100 / (widthTotal << 1);
						// current animation is not one of this set
						if (unitStats[j][0] != 169 && unitStats[j][0] != 168 && unitStats[j][0] != 167 && unitStats[j][0] != 166
								&& unitStats[j][0] != 156 && unitStats[j][0] != 159 && unitStats[j][0] != 161 && unitStats[j][0] != 160
								&& unitStats[j][0] != 157 && unitStats[j][0] != 158 && unitStats[j][0] != 164 && unitStats[j][0] != 163
								&& unitStats[j][0] != 162 && unitStats[j][0] != 165) {
							int xOrY = 0;
							if (percentage < 50) {
								xOrY = 1;
								percentage = 100 - percentage;
							}
							int index1;
							if ((index1 = rangeBand(unitStats[j][10], percentage)) != -1) {
								// The level is capped at 40 so the counts index is at least 3.
								int level;
								if ((level = unitStats[j][10]) > 40) {
									level = 40;
								}
								int offset = xOrY == 0 ? 0 : counts[5 - level / 20];
								index1 += 7;
								unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
								animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
								unitStats[j][5] = 0;
								unitStats[j][6] = 0;
								unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
							} else if (index1 == -1) {
								// With no band match, the unit slides toward the side of the tile
								// its anchor-3 x lies on. Code 8 slides right and code 10 slides
								// left.
								if (anchorPoints[3][0] > anx0 + (bodyWidth >> 1)) {
									printLine("Move right side");
									slideUnit(tx2, ty, result, j, block, anx0, bny0, 8);
								} else {
									printLine("Move Left side");
									slideUnit(tx2, ty, result, j, block, anx0, bny0, 10);
								}
							}
						} else if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
							int xOrY = 0;
							if (percentage < 50) {
								xOrY = 1;
								percentage = 100 - percentage;
							}
							int index1 = rangeBand(unitStats[j][10], percentage);
							int xoor = tables[index1][xOrY == 0 ? 2 : 1];
							int yoor = tables[index1][xOrY == 0 ? 1 : 2];
							int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
							int x = lowWord(packed);
							int y = highWord(packed);
							int n = findFreeSlot();
							int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
							int[] attachPoints = new int[5];
							frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
							int xx2 = attachPoints[0], yy2 = attachPoints[1];
							int uposX = unitStats[j][7], uposY = unitStats[j][8];
							int frameCode = xoor <= yoor ? xoor : yoor;
							int framePos = frameCode == xoor ? x : y;
							if (n < 15)
								initSprite(n, 1, frameCode, 2, 0, 4, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
							n = j;
							frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
							xx2 = attachPoints[0];
							yy2 = attachPoints[1];
							frameCode = xoor > yoor ? xoor : yoor;
							framePos = frameCode == xoor ? x : y;
							initSprite(n, 1, frameCode, 2, 0, -4, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
							unitStats[j][6] = 0;
							unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
						} else {
							unitStats[j][6] = 0;
							unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
						}
					}
				} else if (block == 61) {
					unitStats[j][6] = 0;
					int diff = bny0 + clipHeight + 1 - result0;
					// A 61 hit from code0 3 puts column 8 below the tile, plus half the body
					// height minus 2.
					unitStats[j][8] += diff + ((bodyHeight >> 1) - 2);
				} else if (block == 63 || block == 67 || block == 65 || block == 74 || block == 71) {
					if (quadrant == 2) {
						unitStats[j][6] = 0;
						// Only quadrant 2 is corrected for these types. The unit ends one and a
						// half body heights past the tile top, plus one.
						int diff = bny0 + bodyHeight + (bodyHeight >> 1) + 1 - result0;
						unitStats[j][8] += diff;
					}
				} else if (block == 62) {
					if (unitStats[j][0] != computeRange(j, 85)) {
						unitStats[j][0] = computeRange(j, 85);
						animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
					}
					if (unitStats[j][12] == 1) {
						unitStats[j][6] = decelStep;
					} else {
						unitStats[j][6] = 0;
					}
					unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
				}
			} else {
				// For code0 7, this returns unless all of these hold: the quadrant is 1 or 3, the
				// tile is 65, 67, 75, 71 or 69, and the anchor-8 tile is none of those. Only then
				// does it slide at the end.
				if (code0 == 7) {
					if (terrainClass(tx2, ty - 1) == 3)
						attackBonus = 100 + code0;
					int topRight;
					if (quadrant != 3 && quadrant != 1
							|| block != 65 && block != 67 && block != 75 && block != 71 && block != 69
							|| (topRight = tileAt2((anchorPoints[8][0] + cameraX) >> 4, (anchorPoints[8][1] + cameraY) >> 4)) == 65
							|| topRight == 67 || topRight == 75 || topRight == 71 || topRight == 69) {
						return attackBonus;
					}
				} else {
					// Every code0 9 path returns before the final slide. Types 65/67/74/71 slide
					// here, then check the tile above.
					if (code0 == 9) {
						if (block != 65 && block != 67 && block != 74 && block != 71) {
							if (block == 69) {
								setClipForType(63);
								if (overlapsClip(tx2, ty, result, result0)) {
									if (unitStats[j][0] != computeRange(j, 90)) {
										unitStats[j][0] = computeRange(j, 90);
										animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
									}
									// Flag 12 is set from the tile above before the velocity
									// choice. The same call then uses -decelStep.
									if (tileAt(tx2, ty - 1) >= xs[1])
										unitStats[j][12] = 1;
									if (unitStats[j][12] == 1) {
										unitStats[j][6] = -decelStep;
									} else {
										unitStats[j][6] = 0;
									}
									unitStats[j][8] -= result0 - (bny0 + clipHeight - 1);
									return attackBonus;
								}
								// The tile above still sets flag 12 when the 63 clip was not hit.
								if (tileAt(tx2, ty - 1) >= xs[1])
									unitStats[j][12] = 1;
								return attackBonus;
							}
							if (block == 61) {
								unitStats[j][6] = 0;
								unitStats[j][8] -= result0 - (bny0 - (bodyHeight + 1));
								return attackBonus;
							}
							if (block == 75) {
								setClipForType(63);
								if (overlapsClip(tx2, ty, result, result0) && (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
									int anchorX = anchorPoints[0][0];
									int centerX = anx0 + (bodyWidth >> 1);
									int widthTotal = lookupOffset(unitStats[j][10], 0);
									int percentage = magnitude(centerX - anchorX) * 100 / (widthTotal << 1);
									// current animation is not one of this set
									if (unitStats[j][0] != 197 && unitStats[j][0] != 196 && unitStats[j][0] != 195 && unitStats[j][0] != 194
											&& unitStats[j][0] != 184 && unitStats[j][0] != 187 && unitStats[j][0] != 186 && unitStats[j][0] != 188
											&& unitStats[j][0] != 185 && unitStats[j][0] != 189 && unitStats[j][0] != 192 && unitStats[j][0] != 191
											&& unitStats[j][0] != 190 && unitStats[j][0] != 193) {
										int xOrY = 0;
										if (percentage < 50) {
											xOrY = 1;
											percentage = 100 - percentage;
										}
										int index1;
										if ((index1 = rangeBand(unitStats[j][10], percentage)) != -1) {
											int level;
											if ((level = unitStats[j][10]) > 40) {
												level = 40;
											}
											int offset = xOrY == 0 ? 0 : counts[5 - level / 20];
											index1 += 21;
											unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
											animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
											unitStats[j][5] = 0;
											unitStats[j][6] = 0;
											unitStats[j][8] -= result0 - (bny0 + clipHeight - 1);
											return attackBonus;
										}
										if (index1 == -1) {
											printLine(anx0 + " :: Rolling :: " + anchorPoints[9][0]);
											// Same side choice as the code0 3 case, using anchor
											// 9.
											if (anchorPoints[9][0] > anx0 + (bodyWidth >> 1)) {
												printLine("Move right side");
												slideUnit(tx2, ty, result, j, block, anx0, bny0, 8);
												return attackBonus;
											}
											printLine("Move Left side");
											slideUnit(tx2, ty, result, j, block, anx0, bny0, 10);
										}
										return attackBonus;
									}
									if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
										int xOrY = 0;
										if (percentage < 50) {
											xOrY = 1;
											percentage = 100 - percentage;
										}
										int index1 = rangeBand(unitStats[j][10], percentage);
										printLine(" here index ::" + index1);
										int xoor = tables[index1][xOrY == 0 ? 2 : 1];
										int yoor = tables[index1][xOrY == 0 ? 1 : 2];
										int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
										int x = lowWord(packed);
										int y = highWord(packed);
										int n = findFreeSlot();
										int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
										int[] attachPoints = new int[5];
										frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
										int xx2 = attachPoints[0], yy2 = attachPoints[1];
										int uposX = unitStats[j][7], uposY = unitStats[j][8];
										int frameCode = xoor <= yoor ? xoor : yoor;
										int framePos = frameCode == xoor ? x : y;
										if (n < 15)
											initSprite(n, 1, frameCode, 3, 0, -4, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
										n = j;
										frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
										xx2 = attachPoints[0];
										yy2 = attachPoints[1];
										frameCode = xoor > yoor ? xoor : yoor;
										framePos = frameCode == xoor ? x : y;
										initSprite(n, 1, frameCode, 3, 0, -4, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
										unitStats[j][6] = 0;
										unitStats[j][8] -= result0 - (bny0 + clipHeight - 1);
										return attackBonus;
									}
									unitStats[j][6] = 0;
									unitStats[j][8] -= result0 - (bny0 + clipHeight - 1);
								}
								return attackBonus;
							}
							if (block == 63) {
								setClipForType(63);
								if (overlapsClip(tx2, ty, result, result0)) {
									if (unitStats[j][0] != computeRange(j, 90)) {
										unitStats[j][0] = computeRange(j, 90);
										animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
									}
									if (tileAt(tx2, ty - 1) >= xs[1])
										unitStats[j][12] = 1;
									if (unitStats[j][12] == 1) {
										unitStats[j][6] = -decelStep;
									} else {
										unitStats[j][6] = 0;
									}
									unitStats[j][8] -= result0 - (bny0 + (bodyHeight >> 1) - 1);
									return attackBonus;
								}
								if (tileAt(tx2, ty - 1) >= xs[1])
									unitStats[j][12] = 1;
								return attackBonus;
							}
							// Past this point only types 66, 62 and 64 in quadrant 3 are handled.
							if (block != 66 && block != 62 && block != 64 || quadrant != 3) {
								return attackBonus;
							}
							if (unitStats[j][0] != computeRange(j, 90)) {
								unitStats[j][0] = computeRange(j, 90);
								animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
							}
							unitStats[j][6] = 0;
							unitStats[j][8] -= result0 - (bny0 - (bodyHeight + 1));
							return attackBonus;
						}
						// After sliding, a qualifying tile above makes the unit rise at -decelStep
						// and sets flag 12, even without an overlap.
						slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
						if (tileAt(tx2, ty - 1) >= xs[1]) {
							setClipForType(63);
							if (overlapsClip(tx2, ty, result, result0)) {
								unitStats[j][6] = -decelStep;
								unitStats[j][8] -= result0 - (bny0 + (bodyHeight >> 1) - 1);
							}
							unitStats[j][12] = 1;
						}
						return attackBonus;
					}
					// Codes 4 and 2 take the else branch further down. Codes 1, 5, 8, 10 and 11
					// are handled here, and any other code returns at once.
					if (code0 != 4 && code0 != 2) {
						if (code0 == 1) {
							if (block == 62 || block == 68) {
								// For types 62/68 the bonus comes from the row below, and this
								// call's own bonus, still 0, is dropped.
								return attackBonusAt(tx2, ty + 1, code0);
							}
							if (block != 66 && block != 72 && block != 73 && block != 68) {
								return attackBonus;
							}
							if (quadrant != 2 && quadrant != 0) {
								if (quadrant != 1 && quadrant != 3) {
									return attackBonus;
								}
								int y2 = anchorPoints[3][1];
								int tval = magnitude(y2 - (bny0 + 6));
								if (y2 <= bny0 + 6) {
									adjustVelocity(j, tval, 3, 1);
									unitStats[j][5] = 0;
									unitStats[j][7] -= result - (anx0 - 1);
								}
								return attackBonus;
							}
							int front;
							// The unit slides only when the front anchor is not on a tile of the
							// same set.
							if ((front = tileAt2((anchorPoints[2][0] + cameraX) >> 4, (anchorPoints[2][1] + cameraY) >> 4)) == 66
									|| front == 72 || front == 73 || front == 68) {
								return attackBonus;
							}
						} else if (code0 == 5) {
							if (block == 62) {
								return attackBonusAt(tx2, ty + 1, code0);
							}
							if (block != 64 && block != 72 && block != 70 && block != 68) {
								return attackBonus;
							}
							if (quadrant != 2 && quadrant != 1) {
								if (quadrant != 0 && quadrant != 3) {
									return attackBonus;
								}
								int width = lookupOffset(unitStats[j][10], 0);
								int height = lookupOffset(unitStats[j][10], 1);
								markRect(unitStats[j][7] - cameraX, unitStats[j][8] - cameraY - (height + 2), width, height);
								int y2 = anchorPoints[3][1];
								int tval = magnitude(y2 - (bny0 + 6));
								if (y2 <= bny0 + 6) {
									adjustVelocity(j, tval, 3, 1);
									unitStats[j][5] = 0;
									unitStats[j][7] -= result - (anx0 + bodyWidth);
								}
								// After the upward check, the bonus is taken from the row below
								// rather than from attackBonus.
								return attackBonusAt(tx2, ty + 1, code0);
							}
							int front;
							if ((front = tileAt2((anchorPoints[4][0] + cameraX) >> 4, (anchorPoints[4][1] + cameraY) >> 4)) == 64
									|| front == 72 || front == 70 || front == 68) {
								return attackBonus;
							}
						} else {
							// Code 8 pairs anchors 6 and 9, and code 10 pairs anchors 9 and 0. The
							// two x values must span the whole tile (start < anx0 and end >= anx0
							// + bodyWidth) to count as a full landing.
							if (code0 == 8 || code0 == 10) {
								if (terrainClass(tx2, ty - 1) == 3)
									attackBonus = 100 + code0;
								int startX = anchorPoints[6][0];
								int thisTime = anchorPoints[9][0];
								if (code0 == 10) {
									startX = anchorPoints[9][0];
									thisTime = anchorPoints[0][0];
								}
								if (block == 75) {
									setClipForType(63);
									// A full landing on 75 splits or snaps only in quadrant 3. A
									// partial one slides unless anchor 9 is already on a 75 tile.
									if (startX < anx0 && thisTime >= anx0 + bodyWidth) {
										if (overlapsClip(tx2, ty, result, result0) && quadrant == 3) {
											int anchorX = anchorPoints[0][0];
											int centerX = anx0 + (bodyWidth >> 1);
											int widthTotal = lookupOffset(unitStats[j][10], 0);
											int percentage = magnitude(centerX - anchorX) * 100 / (widthTotal << 1);
											// current animation is not one of this set
											if (unitStats[j][0] != 197 && unitStats[j][0] != 196 && unitStats[j][0] != 195 && unitStats[j][0] != 194
													&& unitStats[j][0] != 184 && unitStats[j][0] != 187 && unitStats[j][0] != 186
													&& unitStats[j][0] != 188 && unitStats[j][0] != 185 && unitStats[j][0] != 189
													&& unitStats[j][0] != 192 && unitStats[j][0] != 191 && unitStats[j][0] != 190
													&& unitStats[j][0] != 193) {
												int xOrY = 0;
												if (percentage < 50) {
													xOrY = 1;
													percentage = 100 - percentage;
												}
												int index1 = rangeBand(unitStats[j][10], percentage);
												printLine(" index ::" + index1);
												if (index1 != -1) {
													int offset = xOrY == 0 ? 0 : counts[5 - unitStats[j][10] / 20];
													index1 += 21;
													unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
													animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
													unitStats[j][5] = 0;
													unitStats[j][6] = 0;
												}
											} else if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
												int xOrY = 0;
												if (percentage < 50) {
													xOrY = 1;
													percentage = 100 - percentage;
												}
												int index1 = rangeBand(unitStats[j][10], percentage);
												int xoor = tables[index1][xOrY == 0 ? 2 : 1];
												int yoor = tables[index1][xOrY == 0 ? 1 : 2];
												int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
												int x = lowWord(packed);
												int y = highWord(packed);
												int n = findFreeSlot();
												int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
												int[] attachPoints = new int[5];
												frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
												int xx2 = attachPoints[0], yy2 = attachPoints[1];
												int uposX = unitStats[j][7], uposY = unitStats[j][8];
												int frameCode = xoor <= yoor ? xoor : yoor;
												int framePos = frameCode == xoor ? x : y;
												if (n < 15)
													initSprite(n, 1, frameCode, 2, 0, -4, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
												n = j;
												frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
												xx2 = attachPoints[0];
												yy2 = attachPoints[1];
												frameCode = xoor > yoor ? xoor : yoor;
												framePos = frameCode == xoor ? x : y;
												initSprite(n, 1, frameCode, 2, 0, -4, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
											}
											unitStats[j][6] = 0;
											unitStats[j][8] -= result0 - (bny0 + clipHeight - 1);
										}
										return attackBonus;
									}
									if (tileAt2((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) != 75
											&& (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
										slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
									}
									return attackBonus;
								}
								if (block == 69) {
									if (tileAt2((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) != 69
											&& (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
										slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
									}
									return attackBonus;
								}
								// Full landings on 61 snap column 8 to bodyHeight+1 above the tile
								// top.
								if (block == 61 && startX < anx0 && thisTime >= anx0 + bodyWidth) {
									unitStats[j][6] = 0;
									unitStats[j][8] -= result0 - (bny0 - (bodyHeight + 1));
									return attackBonus;
								}
								// Types outside 65/67/74/71 end here. Only type 63 can set flag 12
								// from the tile above.
								if (block != 65 && block != 67 && block != 74 && block != 71) {
									if (block == 63 && tileAt(tx2, ty - 1) >= xs[1])
										unitStats[j][12] = 1;
									return attackBonus;
								}
								int edge;
								if ((edge = tileAt2((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4)) != 65
										&& edge != 67 && edge != 74 && edge != 71 && (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
									slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
								}
								return attackBonus;
							}
							if (code0 != 11) {
								return attackBonus;
							}
							if (terrainClass(tx2, ty - 1) == 3)
								attackBonus = 100 + code0;
							int corner;
							if (block != 65 && block != 67 && block != 75 && block != 74 && block != 69
									|| (corner = tileAt2((anchorPoints[10][0] + cameraX) >> 4, (anchorPoints[10][1] + cameraY) >> 4)) == 65
									|| corner == 67 || corner == 75 || corner == 74 || corner == 69
									|| quadrant != 3 && quadrant != 0) {
								return attackBonus;
							}
						}
					} else {
						// Code 4 pairs anchors 6 and 3, and code 2 pairs anchors 3 and 0, with the
						// same full-span test as codes 8/10.
						int startX = anchorPoints[6][0];
						int thisTime = anchorPoints[3][0];
						if (code0 == 2) {
							startX = anchorPoints[3][0];
							thisTime = anchorPoints[0][0];
						}
						if (block == 72) {
							setClipForType(62);
							if (startX < anx0 && thisTime >= anx0 + bodyWidth) {
								if (overlapsClip(tx2, ty, result, result0) && quadrant == 2) {
									int anchorX = anchorPoints[0][0];
									int centerX = anx0 + (bodyWidth >> 1);
									int widthTotal = lookupOffset(unitStats[j][10], 0);
									int percentage = magnitude(centerX - anchorX) * 100 / (widthTotal << 1);
									// current animation is not one of this set
									if (unitStats[j][0] != 169 && unitStats[j][0] != 168 && unitStats[j][0] != 167 && unitStats[j][0] != 166
											&& unitStats[j][0] != 156 && unitStats[j][0] != 159 && unitStats[j][0] != 161 && unitStats[j][0] != 160
											&& unitStats[j][0] != 157 && unitStats[j][0] != 158 && unitStats[j][0] != 164 && unitStats[j][0] != 163
											&& unitStats[j][0] != 162 && unitStats[j][0] != 165) {
										int xOrY = 0;
										if (percentage < 50) {
											xOrY = 1;
											percentage = 100 - percentage;
										}
										int index1;
										if ((index1 = rangeBand(unitStats[j][10], percentage)) != -1) {
											int offset = xOrY == 0 ? 0 : counts[5 - unitStats[j][10] / 20];
											index1 += 7;
											unitStats[j][0] = xOrY == 0 ? tables[index1][0] : tables[index1][0] + offset;
											animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
											unitStats[j][5] = 0;
											unitStats[j][6] = 0;
										}
									} else if (animators[1 + unitStats[j][16]][j].getFrame() >= GameScreen.bonusForLevel(unitStats[j][0])) {
										int xOrY = 0;
										if (percentage < 50) {
											xOrY = 1;
											percentage = 100 - percentage;
										}
										int index1 = rangeBand(unitStats[j][10], percentage);
										int xoor = tables[index1][xOrY == 0 ? 2 : 1];
										int yoor = tables[index1][xOrY == 0 ? 1 : 2];
										int packed = scaledOffset(unitStats[j][10], unitStats[j][17], xoor, yoor);
										int x = lowWord(packed);
										int y = highWord(packed);
										int n = findFreeSlot();
										int animationIndex = animators[1 + unitStats[j][16]][j].getAnimationIndex();
										int[] attachPoints = new int[5];
										frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 1);
										int xx2 = attachPoints[0], yy2 = attachPoints[1];
										int uposX = unitStats[j][7], uposY = unitStats[j][8];
										int frameCode = xoor <= yoor ? xoor : yoor;
										int framePos = frameCode == xoor ? x : y;
										if (n < 15)
											initSprite(n, 1, frameCode, 2, 0, 4, uposX + xx2, uposY + yy2, unitStats[j][16], framePos);
										n = j;
										frameSets[1 + unitStats[j][16]].fillPieces(animationIndex, 0, attachPoints, 0);
										xx2 = attachPoints[0];
										yy2 = attachPoints[1];
										frameCode = xoor > yoor ? xoor : yoor;
										framePos = frameCode == xoor ? x : y;
										initSprite(n, 1, frameCode, 2, 0, -4, uposX + xx2, uposY + yy2, unitStats[n][16], framePos);
									}
									unitStats[j][6] = 0;
									unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
								}
								return attackBonus;
							}
							if (tileAt2((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4) != 72
									&& (quadrant == 2 || quadrant == 0 || quadrant == 1)) {
								slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
							}
							return attackBonus;
						}
						if (block == 68) {
							if (startX < anx0 && thisTime >= anx0 + bodyWidth) {
								setClipForType(62);
								if (overlapsClip(tx2, ty, result, result0)) {
									if (unitStats[j][0] != computeRange(j, 85)) {
										unitStats[j][0] = computeRange(j, 85);
										animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
									}
									unitStats[j][6] = 0;
									unitStats[j][8] -= result0 - (bny0 + clipHeight + 1);
								}
								return attackBonus;
							}
							// A partial 68 contact whose anchor-3 tile is also 68 does not slide.
							if (tileAt2((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4) == 68) {
								return attackBonus;
							}
						} else {
							// A full 61 contact moves the unit below the tile in quadrant 2 and
							// above it in quadrant 3. Other quadrants are left unchanged.
							if (block == 61 && startX < anx0 && thisTime >= anx0 + bodyWidth) {
								if (quadrant == 2) {
									unitStats[j][6] = 0;
									int diff = bny0 + clipHeight + 1 - result0;
									unitStats[j][8] += diff + (bodyHeight >> 1);
									return attackBonus;
								}
								if (quadrant == 3) {
									unitStats[j][6] = 0;
									unitStats[j][8] -= result0 - (bny0 - (bodyHeight + 1));
								}
								return attackBonus;
							}
							int edge;
							// Only types 64/66/70/73 reach the final slide, and only when anchor 3
							// is not on one of them.
							if (block != 64 && block != 66 && block != 70 && block != 73
									|| (edge = tileAt2((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4)) == 64
									|| edge == 66 || edge == 70 || edge == 73) {
								return attackBonus;
							}
						}
					}
				}
				// Only reached for code0 1, 2, 4, 5, 7 and 11. Every other code returns earlier.
				slideUnit(tx2, ty, result, j, block, anx0, bny0, code0);
			}
		}
		return attackBonus;
	}
}
