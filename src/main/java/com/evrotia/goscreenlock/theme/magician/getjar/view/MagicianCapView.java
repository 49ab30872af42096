/*
 * Draws and animates one magician's cap in a shell game and checks taps on it, with tick advancing
 * it one frame per call. Several caps share the static phase flags and counters, so each phase
 * advances for all caps at once. startGame slides a cap out, a CapHandler message three seconds
 * later sets idle, and the armed cap lifts and lowers its handle until that sets moving. tick then
 * carries every cap through the slot pairs in moves until awaitingTap is set. handleTap reports
 * the chosen cap to the listener, and the armed cap plays a lift-and-lower animation before asking
 * for the next round or posting HideRunnable. prepareRound must run before the swaps, since it
 * sets moves and stepDivisor.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.AnimationListener;

/**
 * 魔术帽界面
 */
public final class MagicianCapView extends CapView {	
	/**
	 * These counters and flags are static, so every cap on screen shares them; resetRound on any
	 * one cap resets them for all.
	 */
	private static int stepCount = 0;
	/**
	 * Wrong taps across rounds; handleTap sets gameOver when this reaches 4.
	 */
	private static int missCount = 0;
	/**
	 * Row of moves being animated; slideTo advances it after both caps of a pair have landed.
	 */
	private static int moveIndex = 0;

	/**
	 * Decides whether a finished answer animation calls nextRound or posts HideRunnable.
	 */
	private static boolean gameOver = false;
	/**
	 * Package-private so CapHandler can set it; while true, tick runs the armed cap's handle
	 * nudge.
	 */
	static boolean idle = false;
	/**
	 * True from the end of the nudge until the last pair of moves has landed.
	 */
	private static boolean moving = false;
	/**
	 * Set after the last swap; handleTap acts only while it is true.
	 */
	private static boolean awaitingTap = false;
	/** 顶盖的动画监听器 */
	AnimationListener listener = null;
	
	/**
	 * Indexed by slot: the [x, y] where a cap rests at that slot.
	 */
	private int[][] startPositions = null;
	/**
	 * Indexed by pair (0: slots 0-1, 1: 0-2, 2: 1-2): x where the vertical motion reverses, and y
	 * used for the arc height.
	 */
	private int[][] targetPositions = null;
	/**
	 * Each row names two slots whose caps trade places, animated in row order.
	 */
	private int[][] moves = null;

	/**
	 * Slot the cap goes back to in endGame.
	 */
	private int homeSlot = 0;
	/**
	 * Compared with prepareRound's slot to decide whether this cap is armed; updated on each
	 * landing.
	 */
	private int currentSlot = 0;
	private int nextSlot = 0;
	
	/**
	 * moveIndex when this cap last landed; a mismatch in slideTo lets the cap move again.
	 */
	private int lastMoveIndex = 0;
	/**
	 * Frames per swap: each tick adds 1/stepDivisor of the x distance.
	 */
	private int stepDivisor = 0;

	/** 抬起或者放下顶盖操作的方向  '1'表示放下 '-1'表示抬起*/
	private int direction = -1;
	/** 该帽子下是否藏有道具 */
	private boolean armed = false;
	/** 顶盖停在最高位置的时刻 */
	private long lastTime = 0;
	
	/**
	 * Holds a landed cap still until moveIndex changes, while the other cap of its pair may still
	 * be moving.
	 */
	private boolean moveDone = false;
	/**
	 * Set on the armed cap by answer; chooses the bitmap in onDraw and drives the lift-and-lower
	 * branch in tick.
	 */
	private boolean rightAnswer = false;
	private boolean wrongAnswer = false;
	private Handler handler = null;
	
	/** 顶盖上的帽子 */
	private Bitmap pointerBitmap = null;
	/** 顶盖当前的位置 */
	private RectF capBounds = null;
	/** 顶盖上的帽子的显示区域 */
	private Rect pointerRect = null;

	/**
	 * capBounds starts as a copy of startRect; the cap is not drawn until startGame sets finished.
	 */
	public MagicianCapView(Context context, Bitmap background, 
			Bitmap pressedBitmap, Bitmap finalBitmap, Bitmap mask, Rect cardRect, 
			Bitmap handle, Bitmap handlePressed, Rect handleRect, Bitmap pointerBitmap,
			int homeSlot, int[][] startPositions, int[][] targetPositions, AnimationListener listener) {
		super(context, 0, 0, 0, mask, cardRect, handle, handlePressed, handleRect);
		this.backgroundBitmap = background;
		this.pressedBitmap = pressedBitmap;
		this.finalBitmap = finalBitmap;
		
		this.homeSlot = homeSlot;
		this.currentSlot = this.homeSlot;
		
		this.pointerBitmap = pointerBitmap;
		this.startPositions = startPositions;
		this.targetPositions = targetPositions;
		
		this.capBounds = new RectF(this.startRect);
		
		this.listener = listener;
		this.handler = new CapHandler(this);
	}
	
	/** 初始化成员变量的值，准备新的一轮游戏回合。 */
	public final void prepareRound(int slot, int[][] moves, int step) {
		// Only the cap now at the given slot is armed. It gets pointerRect and a handleRect placed
		// from capBounds, at 52..138 units from the cap's left and 118..272 units from its top
		// before scaling.
		if (this.currentSlot == slot) {
			this.armed = true;
			if (this.finished) {
                pointerRect = toPointerRect(capBounds);
            } else {
                pointerRect = toPointerRect(new RectF(this.originRect));
            }

			handleRect = new Rect();
			handleRect.left = (int) (capBounds.left + DisplayUtil.scaleWidth(52));
			handleRect.right = handleRect.left + DisplayUtil.scaleWidth(86);
			handleRect.top = (int) (capBounds.top + DisplayUtil.scaleHeight(118));
			handleRect.bottom = handleRect.top + DisplayUtil.scaleHeight(154);
		} else {
			this.armed = false;
		}
		
		// Every cap keeps the moves and step, armed or not, because every cap named in a pair
		// moves.
		this.moves = moves;
		this.stepDivisor = step;
	}
	
	/** 控制帽子的位置 */
	private static Rect toPointerRect(RectF rect) {
		// For example, rect.left 100 and rect.top 200 at unit scale give left 120, right 216, top
		// 135 and bottom 231, placing the pointer 65 units above the cap.
		Rect pointer = new Rect();
	    pointer.left = (int) (rect.left + DisplayUtil.scaleWidth(20));
	    pointer.right = pointer.left + DisplayUtil.scaleWidth(96);
	    pointer.top = (int) (rect.top - DisplayUtil.scaleHeight(65));
	    pointer.bottom = pointer.top + DisplayUtil.scaleHeight(96);
	    return pointer;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// Nothing is drawn until startGame sets finished; tick clears it once a sliding-in cap has
		// left the screen.
		if (this.finished) {
			// rightAnswer和wrongAnswer共同进行控制，保持最后放置位置的图片
			if (!this.slidingOut && !this.slidingIn) {
				if (this.rightAnswer) {           
                	canvas.drawBitmap(pressedBitmap, null, capBounds, paint);
        			// The handle is drawn into a layer that covers the upper half of the cap;
        			// maskBitmap is drawn over it with xfermode before restoreToCount composites
        			// the layer.
        			int saveLayer = canvas.saveLayer(capBounds.left, 0, capBounds.right, capBounds.bottom - capBounds.height() / 2, null, Canvas.ALL_SAVE_FLAG);
        			canvas.drawBitmap(currentBitmap, null, handleRect, paint);
        			paint.setXfermode(xfermode);
        			canvas.drawBitmap(maskBitmap, null, capBounds, paint);
        			paint.setXfermode(null);
        			canvas.restoreToCount(saveLayer);
				} else if (this.wrongAnswer) {
        			canvas.drawBitmap(backgroundBitmap, null, capBounds, paint);
        			int saveLayer = canvas.saveLayer(capBounds.left, 0, capBounds.right, capBounds.bottom - capBounds.height() / 2, null, Canvas.ALL_SAVE_FLAG);
        			canvas.drawBitmap(currentBitmap, null, handleRect, paint);
        			paint.setXfermode(xfermode);
        			canvas.drawBitmap(maskBitmap, null, capBounds, paint);
        			paint.setXfermode(null);
        			canvas.restoreToCount(saveLayer);
				} else {
					canvas.drawBitmap(backgroundBitmap, null, capBounds, paint);
				}
			    
				// While idle, the armed cap also draws its pointer, and its layer reaches down to
				// two thirds of the cap height instead of half.
				if (idle && this.armed) {
					canvas.drawBitmap(pointerBitmap, null, pointerRect, paint);				
					int saveLayer = canvas.saveLayer(capBounds.left, 0, capBounds.right, capBounds.bottom - capBounds.height() / 3, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawBitmap(currentBitmap, null, handleRect, paint);
					
					paint.setXfermode(xfermode);
					canvas.drawBitmap(maskBitmap, null, capBounds, paint);
					paint.setXfermode(null);			
					canvas.restoreToCount(saveLayer);
				}
			} else {  
				// 正在滑入或者滑出时
				canvas.drawBitmap(finalBitmap, null, capBounds, paint);
			}			
		}
	}

	
	/** 触摸由外部通过handleTap处理，这里不消费事件 */
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		return false;
	}
	
	/** 既不在等待点选，游戏也未结束时返回true。 */
	public static boolean canInteract() {
		if (awaitingTap ) {
			return false;
		} else if (gameOver) {
			return false;
		} else {
			return true;
		}
	}
	
	/** 在等待点选顶盖时，用户点了一下屏幕。 */
	public final void handleTap(int x, int y) {
		if (!awaitingTap) {
			return;
		}
		//点的位置不在该顶盖上
		if (x < capBounds.left || x > capBounds.right || y < capBounds.top || y > capBounds.bottom) {
			return;
		}
		
		// Cleared before the listener is told, so one tap gives one answer; later taps on any cap
		// return early.
		awaitingTap = false;
		
		if (this.listener != null) {
			this.listener.answer(this.armed); // 通知游戏引擎答案
		}
		
		// 答错就记录
		if (!this.armed) {
			missCount++;
			// The fourth wrong answer ends the game. canInteract then returns false, and the
			// lowering cap posts HideRunnable instead of calling nextRound.
			if (missCount == 4) {
				gameOver = true;
			}
		}
	}

	/** 推进一帧动画 */
	@Override
	public final void tick(int frame) {
		// The branches are exclusive and checked in order: slide out, slide in, idle nudge, swaps,
		// then the answer animation.
		if (this.finished) {
			if (this.slidingOut) {
				this.capBounds.left -= this.slideStep;
				this.capBounds.right = this.capBounds.left + this.cardWidth;
				// Sliding out stops at cardRect.left, and the delayed message then sets idle for
				// all caps.
				if (this.capBounds.left <= this.cardRect.left) {
					this.capBounds.left = this.cardRect.left;
					this.capBounds.right = this.capBounds.left + this.cardWidth;
					this.slidingOut = false;
					// 3秒后进入等待状态
					this.handler.sendEmptyMessageDelayed(0, 3000);
				}
				
				this.postInvalidate((int) this.capBounds.left, (int) this.capBounds.top, 
						(int) this.capBounds.right, (int) this.capBounds.bottom);
			} else if (this.slidingIn) {
				this.capBounds.left -= this.slideStep;
				this.capBounds.right = this.capBounds.left + this.cardWidth;
				// Sliding in continues until the cap is fully off screen. The cap is then parked
				// at startRect, and finished is cleared so onDraw draws nothing.
				if (this.capBounds.right < 0) {
					this.capBounds.left = this.startRect.left;
					this.capBounds.right = this.capBounds.left + this.cardWidth;
					this.slidingIn = false;
					this.finished = false;
				}
				
				this.postInvalidate((int) this.capBounds.left, (int) this.capBounds.top, 
						(int) this.capBounds.right, (int) this.capBounds.bottom);
			}else if (idle) {
				// Only the armed cap nudges. It raises the handle while lastTime is 0, rests at
				// the top for more than 2000 ms, then lowers it until nudgePointer sets moving.
				if (this.armed) {
					if(lastTime == 0) {
						nudgePointer(-1);
					} else {
						long dt = System.currentTimeMillis() - lastTime;
						if(dt > 2000 ) {
							nudgePointer(1);
						}
					}
				}
			} else if (moving) {
				boolean foundMove = false;
				
				//当前这组交换是否涉及本顶盖所在的位置
				if (this.moves[moveIndex][0] == this.currentSlot) {
                    this.nextSlot = this.moves[moveIndex][1];
					foundMove = true;
				} else if (this.moves[moveIndex][1] == this.currentSlot) {
					this.nextSlot = this.moves[moveIndex][0];
					foundMove = true;
				}
				if (foundMove) {
					// pairIndex picks the targetPositions row for the pair (0: slots 0-1, 1: 0-2, 2:
					// 1-2). sign is 1 when moving to a higher slot and -1 when moving to a lower
					// one.
					switch (this.currentSlot) {
					case 0:
						if (this.nextSlot == 1) {
							this.slideTo(this.nextSlot, 0, 1);
						} else {
							this.slideTo(this.nextSlot, 1, 1);
						}
						
						break;
					case 1:
						if (this.nextSlot == 0) {
							this.slideTo(this.nextSlot, 0, -1);
						} else {
							this.slideTo(this.nextSlot, 2, 1);
						}
						
						break;
					case 2:
						if (this.nextSlot == 0) {
							this.slideTo(this.nextSlot, 1, -1);
						} else {
							this.slideTo(this.nextSlot, 2, -1);
						}
						break;
					default:
						break;				
					}
										
					//绘制变化后的矩形
					this.postInvalidate((int) this.capBounds.left, (int) this.capBounds.top, 
							(int) this.capBounds.right, (int) this.capBounds.bottom);
				}
			} else if(this.rightAnswer || this.wrongAnswer) {
				// The handle moves at once. After it reaches the top, lastTime is set and it waits
				// more than 2000 ms before coming down.
				if (lastTime == 0 || 
						(System.currentTimeMillis() - lastTime) > 2000) {
					if (this.direction == 1) {
						// direction 1 means lowering, so the down image is shown.
						this.currentBitmap = this.handleBitmapDown;
					}
					
					//指定顶盖的当前位置
					this.handleRect.top += stepSize * this.direction; 
					this.handleRect.bottom = this.handleRect.top + handleHeight;
					
					// Within two steps of the top, the normal handle image returns.
					if (this.handleRect.top <= 2 * stepSize) {
						this.currentBitmap = this.handleBitmap;
					}
					//顶盖到达最高位置
					if(this.handleRect.top <= stepSize) {
						//停留在最上面
						lastTime = System.currentTimeMillis();
						// Turning direction here, with lastTime set, keeps the handle at the top
						// until the wait ends.
						this.direction = 1;
					}
					//如果顶盖的位置达到了盖子最初的位置。
					if (this.handleRect.top >= baseTop) {
						// Back at baseTop the animation ends, and the state is set for the next
						// lift before the listener moves on.
						lastTime = 0;
						this.handleRect.top = baseTop;
						this.handleRect.bottom = this.handleRect.top + handleHeight;						
						this.direction = -1;
						
						this.rightAnswer = false;
						this.wrongAnswer = false;
						
						if (this.listener != null) {
							// After a game over, the end is posted through the handler as a
							// HideRunnable; without a handler, nextRound runs instead.
							if (!gameOver || this.handler == null) {
								this.listener.nextRound();	
							} else {
								this.handler.post(new HideRunnable(this));
							}
	                     }
					}
					
					// 随着变化，指定顶盖的当前位置
					this.handleRect.left = (int) (this.capBounds.left + DisplayUtil.scaleWidth(52));
					this.handleRect.right = this.handleRect.left + DisplayUtil.scaleWidth(86);
					
					//绘制变化后的矩形
				    this.postInvalidate((int) this.capBounds.left, (int) this.capBounds.top, 
				    		(int) this.capBounds.right, (int) this.capBounds.bottom);					
				}
			}
		} 
	}
	
	@Override
	public final void recycle() {
		// tick and onDraw dereference capBounds and moves, which are nulled below, so neither may
		// run after recycle.
		super.recycle();
		if (this.handler != null) {
			// Pending idle messages and HideRunnables are dropped so none run after recycle.
			this.handler.removeCallbacksAndMessages(null);
			this.handler = null;	
		}		

		BitmapLoader.recycle(this.pointerBitmap);
		this.pointerBitmap = null;		
		this.capBounds = null;
		this.pointerRect = null;		
		
		this.listener = null;
		this.startPositions = null;
		this.targetPositions = null;		
		this.moves = null;		
	}
	
	/**
	 * Moves the cap one frame toward nextSlot along an arc, and snaps it into place when it
	 * arrives. For example, going from x 100 to x 400 with stepDivisor 10 adds 30 per tick. With
	 * sign -1, going from 400 to 100 adds -30, and the test -left >= -100 holds once left <= 100.
	 */
	private void slideTo(int nextSlot, int pairIndex, int sign) {		
		int arcDirection = 1;
		
		if(this.lastMoveIndex != moveIndex) {
			this.moveDone = false;
		}
		
		if(!this.moveDone) {
			this.capBounds.left += (this.startPositions[nextSlot][0] - this.startPositions[this.currentSlot][0]) / this.stepDivisor;
			this.capBounds.right = this.capBounds.left + this.cardWidth;
			// The vertical direction flips once left reaches the x of targetPositions[pairIndex], giving
			// an arc. The factor 2 reaches the arc height in half the steps.
			if (this.capBounds.left >= this.targetPositions[pairIndex][0]) {
				arcDirection = -1;
			}
			//改变上下速度
			this.capBounds.top += arcDirection * ((this.targetPositions[pairIndex][1] - this.startPositions[this.currentSlot][1]) * 2 / this.stepDivisor);				
			this.capBounds.bottom = this.capBounds.top + this.cardHeight;					

			// Multiplying by sign flips the comparison, so a cap moving to a lower slot stops when
			// left <= the target x.
			if (this.capBounds.left * sign >= this.startPositions[nextSlot][0] * sign) {		
				// Snapping to the exact slot coordinates drops any overshoot left by the fixed
				// steps.
				this.capBounds.left = this.startPositions[nextSlot][0];
				this.capBounds.right = this.capBounds.left + this.cardWidth;
				this.capBounds.top = this.startPositions[nextSlot][1];
				this.capBounds.bottom = this.capBounds.top + this.cardHeight;					

				this.currentSlot = this.nextSlot;
				this.lastMoveIndex = moveIndex;
				
				this.moveDone = true;
				
				// 每完成两次移动才推进到下一组交换
				// A swap moves two caps and each calls nextStep once on arrival. moveIndex
				// advances on even counts, so for example count 1 does not advance and count 2
				// does. After the last pair, caps wait for a tap.
				if(nextStep() % 2 == 0 && ++moveIndex >= this.moves.length) {
					moving = false;
					awaitingTap = true;
				}
			}
		}				
	}
	
	/**
	 * Counts landings of all caps together; static synchronized locks on the class.
	 */
	private static synchronized int nextStep() {
		return ++stepCount;
	}
	
	/**
	 * direction -1 raises the handle by half a step per call, and 1 lowers it. Raising clamps at
	 * 36 scaled units below capBounds.top and stamps lastTime. Lowering past 118, the prepareRound
	 * position, clamps there and starts the swap phase.
	 */
	private void nudgePointer(int direction) {		
		this.handleRect.top += stepSize / 2 * direction;
		this.handleRect.bottom = this.handleRect.top + handleHeight;		
		if (this.handleRect.top - this.capBounds.top < DisplayUtil.scaleHeight(36)) {
			//记住拨动的时刻
			lastTime = System.currentTimeMillis();
			this.handleRect.top = (int) (this.capBounds.top + DisplayUtil.scaleHeight(36));
			this.handleRect.bottom = this.handleRect.top + handleHeight;			
		}		
		if (this.handleRect.top - this.capBounds.top > DisplayUtil.scaleHeight(118)) {			
			idle = false;
			moving = true;
			//拨动完成
			lastTime = 0;
			this.handleRect.top = (int) (this.capBounds.top + DisplayUtil.scaleHeight(118));
			this.handleRect.bottom = this.handleRect.top + handleHeight;
		}		
		
		// The horizontal position is recomputed from capBounds on each call, with the same offsets
		// as prepareRound.
		this.handleRect.left = (int) (this.capBounds.left + DisplayUtil.scaleWidth(52));
		this.handleRect.right = this.handleRect.left + DisplayUtil.scaleWidth(86);
		
		this.postInvalidate(this.handleRect.left, this.handleRect.top, 
				this.handleRect.right, this.handleRect.bottom);
	}	
	
	@Override
	public final void startGame() {
		// finished stays true while the cap is on screen, and tick's slide-out branch runs first.
		this.slidingOut = true;
		this.finished = true;
	}
	
	@Override
	public final void endGame(boolean closed, boolean gameOver) {
		// Snaps to the current slot's resting place before sliding in; currentSlot then goes back
		// to homeSlot for the next game.
		this.capBounds.left = this.startPositions[this.currentSlot][0];
		this.capBounds.right = this.capBounds.left + this.cardWidth;
		this.capBounds.top = this.startPositions[this.currentSlot][1];
		this.capBounds.bottom = this.capBounds.top + this.cardHeight;
		
		this.slidingIn = true;
		
		this.currentSlot = this.homeSlot;
		missCount = 0;
		
		resetRound();
	}
	
	@Override
	public final void answer(boolean right) {
		// Unarmed caps ignore the call, so only the cap hiding the item animates.
		if (this.armed) {
			if (right) {
				this.rightAnswer = true;
			} else {
				this.wrongAnswer = true;
			}
		}
	}
	
	@Override
	public final void nextRound() {
		// resetRound clears idle, so it is set afterwards to start the next nudge phase.
		resetRound();
		idle = true;
	}
	
	@Override
	public final void restart() {
		resetRound();
		// nextRound keeps missCount; only restart and endGame clear it.
		missCount = 0;
		idle = true;
	}
	
	private void resetRound() {
		// Resets the shared phase flags and counters for every cap, plus this cap's own answer
		// state; missCount is left to the callers.
		gameOver = false;
		
		lastTime = 0;
		moveIndex = 0;
		stepCount = 0;
		idle = false;
		moving = false;
		awaitingTap = false;
		moveDone = false;
		rightAnswer = false;
		wrongAnswer = false;
		direction = -1;
	}
	
}
