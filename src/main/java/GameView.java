/*
 * Runs the whole game on one canvas as a stage machine whose stage number lives in Midlet. Stage 1
 * loads the title art behind a progress bar, and stage 2 shows it while the intro plays and more
 * images load. Stage 3 draws the cylinder and spins it on fire, and stage 4 shows the gun and
 * fires. Stages 6 and 7 play the death scene and stage 8 the survival scene; 7 and 8 both return
 * to 3 when their sound ends. Each paint advances the stage one step, driven by Midlet's timed
 * repaints, the pending key and whether a sound is still playing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
	private Random random;
	private boolean layoutDone;
	/**
	 * Counts paints, and is incremented before the stage switch. After a reset to 0 the first
	 * paint of the new stage sees 1 and the second sees 2.
	 */
	private int frameCount;
	private ResourceLoader loader;
	private SpriteImage titleImage;
	private SpriteImage roadeoImage;
	private SpriteImage pressToLoadImage;
	private SpriteImage pressToShootImage;
	private SpriteImage gunImage;
	private SpriteImage pang1Image;
	private SpriteImage pang2Image;
	private SpriteImage survivedImage;
	private SpriteImage deadImage;
	/**
	 * True from the fire press in stage 3 until the spin sound ends. spinStartTime marks that
	 * press and drives the spin angle.
	 */
	private boolean spinning;
	private long spinStartTime;
	/**
	 * The radii and widths below are pixel sizes for a screen 320 high, and rescale multiplies
	 * them in place.
	 */
	private int chamberRadius;
	private int innerRadius;
	private int ringWidth;
	private int outlineWidth;
	private int cylinderRadius;
	private int orbitRadius;
	/**
	 * Holds the outcome of the round about to be fired, chosen ahead by decideOutcome so its
	 * images can load during earlier scenes. survivalStreak counts survivals in a row.
	 */
	private boolean survived;
	/**
	 * Set by the fire press in stage 4. It hides the prompt and makes later presses count for
	 * nothing until the click sound ends.
	 */
	private boolean shotFired;
	private int survivalStreak;
	private final Midlet midlet;

    /**
     * Stores the raw key code for paint to read. Paint clears it at the end of every frame, so one
     * press counts for one frame.
     */
    protected final void keyPressed(int keyCode) {
        Midlet.setPendingKey(this.midlet, keyCode);
    }

    /**
     * Skips null images, so a released or unloaded image draws nothing.
     */
    private static void drawSprite(Graphics g, Image image, int x, int y, int anchor) {
        if(image != null) {
            g.drawImage(image, x, y, anchor);
        }

    }

    /**
     * Resets the clip to the full screen first so the fill covers everything; only the red channel
     * varies.
     */
    private static void clearScreen(Graphics g, int red) {
        g.setColor(red, 0, 0);
        g.setClip(0, 0, Midlet.SCREEN_WIDTH, Midlet.SCREEN_HEIGHT);
        g.fillRect(0, 0, Midlet.SCREEN_WIDTH, Midlet.SCREEN_HEIGHT);
    }
    
    /**
     * fillArc takes a bounding box, so the box starts one radius left of and above the centre and
     * is twice the radius across.
     */
    private static void fillCircle(Graphics g, int centerX, int centerY, int radius) {
        g.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
    }

	/**
	 * Starts at stage 1 with a loader holding only the two title images. Passing true makes
	 * isLoading report one extra pass after the last image.
	 */
	GameView(Midlet midlet) {
		super(false);
		this.random = null;
		this.layoutDone = false;
		this.frameCount = 0;
		this.titleImage = new SpriteImage();
		this.roadeoImage = new SpriteImage();
		this.pressToLoadImage = new SpriteImage();
		this.pressToShootImage = new SpriteImage();
		this.gunImage = new SpriteImage();
		this.pang1Image = new SpriteImage();
		this.pang2Image = new SpriteImage();
		this.survivedImage = new SpriteImage();
		this.deadImage = new SpriteImage();
		this.spinning = false;
		this.spinStartTime = -1L;
		this.chamberRadius = 20;
		this.innerRadius = 3;
		this.ringWidth = 4;
		this.outlineWidth = 3;
		this.cylinderRadius = 85;
		this.orbitRadius = 52;
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.loader = new ResourceLoader(true);
		this.loader.add(this.titleImage, "/main.png");
		this.loader.add(this.roadeoImage, "/roadeo.png");
		Midlet.setStage(this.midlet, 1);
		this.rescale();
	}

	private void showCylinder() {
		// Clearing spinning makes stage 3 wait for fire before it spins.
		this.spinning = false;
		Midlet.setStage(this.midlet, 3);
	}

	/**
	 * Multiplies the current sizes by height/320. When that factor is below 0.8, it uses a factor
	 * that fits the cylinder radius to half the width minus 15 instead. Widths keep at least 1
	 * pixel and the inner radius at least 2.
	 */
	private void rescale() {
		double scale = Midlet.SCREEN_HEIGHT / 320.0D;
		if (scale < 0.8D) {
			// With a 200 by 240 screen, 240/320 is 0.75, so the factor becomes (100 - 15) / 85 =
			// 1.0 and the sizes stay as they are.
			scale = (Midlet.SCREEN_WIDTH / 2 - 15) / (double) this.cylinderRadius;
		}

		this.cylinderRadius = (int) (this.cylinderRadius * scale);
		this.orbitRadius = (int) (this.orbitRadius * scale);
		this.chamberRadius = (int) (this.chamberRadius * scale);
		this.innerRadius = (int) (this.innerRadius * scale);
		if (this.innerRadius < 2) {
			this.innerRadius = 2;
		}

		this.outlineWidth = (int) (this.outlineWidth * scale);
		if (this.outlineWidth <= 0) {
			this.outlineWidth = 1;
		}

		this.ringWidth = (int) (this.ringWidth * scale);
		if (this.ringWidth <= 0) {
			this.ringWidth = 1;
		}

	}

	// Decides the next round's outcome and queues the images it needs.
	private void decideOutcome(boolean onlyIfChanged) {
		if (this.random == null) {
			this.random = new Random(System.currentTimeMillis());
		}

		boolean previousOutcome = this.survived;
		// Survives unless the seconds count plus a random number below 1030 is divisible by 5, so
		// a death comes about once in five rounds.
		this.survived = ((int) (System.currentTimeMillis() / 1000L) + Math.abs(this.random.nextInt()) % 1030) % 5 != 0;
		// After five survivals in a row the streak is 5, so the next round is forced to be a
		// death; a death resets the streak to 0.
		if (this.survived && this.survivalStreak > 4) {
			this.survived = false;
		}

		if (this.survived) {
			++this.survivalStreak;
		} else {
			this.survivalStreak = 0;
		}

		// With onlyIfChanged, images are queued only when the outcome differs from the last round.
		// If it matches, that outcome's images are still held, because stages 7 and 8 release only
		// the set the new outcome does not need.
		if (this.survived != previousOutcome || !onlyIfChanged) {
			if (this.survived) {
				if (this.loader == null) {
					this.loader = new ResourceLoader(false);
				}

				this.loader.add(this.survivedImage, "/survived.png");
			} else {
				if (this.loader == null) {
					this.loader = new ResourceLoader(false);
				}

				this.loader.add(this.pang1Image, "/pang1.png");
				this.loader.add(this.pang2Image, "/pang2.png");
				this.loader.add(this.deadImage, "/dead.png");
			}

		}
	}

	/**
	 * Used by stages 7 and 8 to load one queued step per paint and then drop the finished loader.
	 * Once nothing is queued and the current sound has ended, it stops the track and returns to
	 * the cylinder.
	 */
	private void updateLoader() {
		if (this.loader != null) {
			this.loader.loadNext();
			if (!this.loader.isLoading()) {
				this.loader = null;
			}
		} else if (!Midlet.isSoundPlaying()) {
			SoundManager.stopTrack();
			this.showCylinder();
		}

	}

	public final void paint(Graphics g) {
		// Midlet.run measures its next sleep from this time, so time spent painting shortens the
		// wait.
		Midlet.setLastFrameTime(this.midlet, System.currentTimeMillis());
		if (Midlet.isPaused(this.midlet)) {
			this.midlet.notifyDestroyed();
		} else if (Midlet.getPendingKey(this.midlet) == KEY_NUM1) {
			// the '1' key quits
			Midlet.quit(this.midlet);
		} else {
	        // Takes the smaller side as the width, so a landscape screen is laid out as portrait.
	        Midlet.SCREEN_WIDTH = this.getWidth();
	        Midlet.SCREEN_HEIGHT = this.getHeight();
	        if(Midlet.SCREEN_WIDTH > Midlet.SCREEN_HEIGHT) {
	            int t = Midlet.SCREEN_WIDTH;
	            Midlet.SCREEN_WIDTH = Midlet.SCREEN_HEIGHT;
	            Midlet.SCREEN_HEIGHT = t;
	        }

	        if(!this.layoutDone) {
	            this.rescale();
	            this.layoutDone = true;
	        }
			
			this.frameCount++;

			try {
				switch (Midlet.getStage(this.midlet)) {
				case 1: {
					int progress = this.loader.loadIndex;
					int last = this.loader.count - 1;
					clearScreen(g, 0);
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, Midlet.SCREEN_WIDTH, Midlet.SCREEN_HEIGHT);
					g.setColor(0, 0, 0);
					int barX = Midlet.SCREEN_WIDTH / 2 - 50;
					int barY = Midlet.SCREEN_HEIGHT / 2;
					g.drawRect(barX, barY, 100, 5);
					g.setColor(200, 0, 0);
					if (progress > last) {
						progress = last;
					}

					// With the two title images, last is 1 and progress is clamped to it, so the
					// bar is 0 pixels wide and then 99.
					g.fillRect(barX + 1, barY + 1, progress * 99 / last, 4);
					this.loader.loadNext();
					// The new loader is created only after the title images are done. Stage 2 then
					// shows them while the intro plays and this loader brings in the prompts, the
					// gun and the first outcome's images.
					if (!this.loader.isLoading()) {
						this.loader = null;
						SoundManager.playTrack(4);
						Midlet.setStage(this.midlet, 2);
						if (this.loader == null) {
							this.loader = new ResourceLoader(false);
						}

						this.loader.add(this.pressToLoadImage, "/presstoload.png");
						this.loader.add(this.pressToShootImage, "/presstoshoot.png");
						this.loader.add(this.gunImage, "/gun.png");
						this.decideOutcome(false);
					}

					this.repaint();
					break;
				}
				case 2: {
					// The first paint of stage 2 draws the title screen and drops both references.
					// Later paints draw nothing and only load the queued images.
					if (this.titleImage != null && this.roadeoImage != null) {
						clearScreen(g, 222);
						drawSprite(g, this.titleImage.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
						drawSprite(g, this.roadeoImage.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT - 5, Graphics.HCENTER | Graphics.BOTTOM);
						this.titleImage = null;
						this.roadeoImage = null;
					} else if (this.loader != null) {
						this.loader.loadNext();
						if (!this.loader.isLoading()) {
							this.loader = null;
						}
					} else if (!Midlet.isSoundPlaying()) {
						SoundManager.stopTrack();
						this.showCylinder();
						this.titleImage = null;
						this.roadeoImage = null;
						SoundManager.stopTrack();
						System.gc();
					}
					break;
				}
				case 3: {
					clearScreen(g, 222);
					// An angle of -PI/2 points straight up, since screen y grows downward, so the
					// ringed chamber sits at the top while the cylinder is still.
					double angle = -Math.PI / 2;
					int centerY = Midlet.SCREEN_HEIGHT / 2;
					int bottom = centerY + this.cylinderRadius + this.pressToLoadImage.getHeight() + 10;
					// With height 320, cylinderRadius 85 and a 30 px prompt, bottom is 285, so there
					// is no shift. With an 80 px prompt, bottom is 335 and centerY moves up 15.
					if (bottom > Midlet.SCREEN_HEIGHT) {
						centerY -= bottom - Midlet.SCREEN_HEIGHT;
					}

					// Centres the prompt between the cylinder's bottom edge and the screen's
					// bottom.
					int promptY = centerY + this.cylinderRadius + (Midlet.SCREEN_HEIGHT - (centerY + this.cylinderRadius)) / 2;
					if (this.spinning) {
						// Turns by elapsed milliseconds / 112 radians. One second of spin is about
						// 8.9 radians, a little under one and a half turns.
						angle += (System.currentTimeMillis() - this.spinStartTime) / 112.0D;
					} else {
						drawSprite(g, this.pressToLoadImage.image, Midlet.SCREEN_WIDTH / 2, promptY, Graphics.HCENTER | Graphics.VCENTER);
					}

					int centerX = Midlet.SCREEN_WIDTH / 2;
					g.setColor(0);
					fillCircle(g, centerX, centerY, this.cylinderRadius);
					byte chamberCount = 6;

					// Six chambers around the cylinder; the first one is drawn with rings.
					for (int chamber = 0; chamber < chamberCount; ++chamber) {
						// Chambers are 60 degrees apart on a circle of orbitRadius around the
						// centre.
						double offset = chamber * (Math.PI / 3);
						int x = (int) (centerX + Math.cos(offset + angle) * this.orbitRadius);
						int y = (int) (centerY + Math.sin(offset + angle) * this.orbitRadius);
						if (chamber == 0) {
							g.setColor(14954775);
							fillCircle(g, x, y, this.chamberRadius + this.ringWidth);
							g.setColor(16166494);
							fillCircle(g, x, y, this.chamberRadius);
							g.setColor(14954775);
							fillCircle(g, x, y, this.innerRadius + this.outlineWidth);
							g.setColor(0);
							fillCircle(g, x, y, this.innerRadius);
						} else {
							g.setColor(16777215);
							fillCircle(g, x, y, this.chamberRadius);
						}
					}

					// The spin lasts as long as the spin track plays. The frame rate then drops
					// back to 7 and the gun stage starts with shotFired cleared.
					if (this.spinning) {
						if (!Midlet.isSoundPlaying()) {
							Midlet.setFrameRate(this.midlet, 7);
							SoundManager.stopTrack();
							Midlet.setStage(this.midlet, 4);
							this.shotFired = false;
						}
					} else if (Midlet.mapKeyToAction(Midlet.getPendingKey(this.midlet)) == 1) {
						SoundManager.playTrack(6);
						this.spinning = true;
						Midlet.setFrameRate(this.midlet, 30);
						this.spinStartTime = System.currentTimeMillis();
					}
					break;
				}
				case 4: {
					clearScreen(g, 222);
					int gunY = Midlet.SCREEN_HEIGHT / 2;
					int gunBottom = gunY + this.gunImage.getHeight() / 2;
					int promptY = gunBottom + (Midlet.SCREEN_HEIGHT - gunBottom) / 2;
					drawSprite(g, this.gunImage.image, Midlet.SCREEN_WIDTH / 2, gunY, Graphics.HCENTER | Graphics.VCENTER);
					if (!this.shotFired) {
						drawSprite(g, this.pressToShootImage.image, Midlet.SCREEN_WIDTH / 2, promptY, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (!this.shotFired) {
						if (Midlet.mapKeyToAction(Midlet.getPendingKey(this.midlet)) == 1) {
							// The click sound follows the outcome decided earlier: track 1 before
							// a death, track 0 before a survival.
							if (!this.survived) {
								SoundManager.playTrack(1);
							} else {
								SoundManager.playTrack(0);
							}

							this.shotFired = true;
						}
					} else if (!Midlet.isSoundPlaying()) {
						SoundManager.stopTrack();
						if (!this.survived) {
							Midlet.setStage(this.midlet, 6);
							this.frameCount = 0;
							SoundManager.playTrack(5);
						} else {
							SoundManager.playTrack(3);
							this.frameCount = 0;
							Midlet.setStage(this.midlet, 8);
							this.decideOutcome(true);
						}
					}
					break;
				}
				case 6: {
					if (this.frameCount % 2 == 0) {
						clearScreen(g, 222);
						drawSprite(g, this.pang1Image.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						clearScreen(g, 222);
						drawSprite(g, this.pang2Image.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (!Midlet.isSoundPlaying()) {
						Midlet.setStage(this.midlet, 7);
						// The next round is decided here so its images can load while stage 7
						// plays the death music.
						this.decideOutcome(true);
						this.frameCount = 0;
						this.repaint();
					}
					break;
				}
				case 7: {
					// The first paint draws the dead image and the second starts the death music.
					// Later paints load images and wait for the music to end.
					if (this.frameCount == 1) {
						clearScreen(g, 222);
						drawSprite(g, this.deadImage.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (this.frameCount == 2) {
						SoundManager.playTrack(2);
						// If the next round is a survival, the death images are not needed and are
						// released.
						if (this.survived) {
							this.deadImage.image = null;
							this.pang1Image.image = null;
							this.pang2Image.image = null;
						}
					} else {
						this.updateLoader();
					}
					break;
				}
				case 8: {
					if (this.frameCount == 1) {
						clearScreen(g, 222);
						drawSprite(g, this.survivedImage.image, Midlet.SCREEN_WIDTH / 2, Midlet.SCREEN_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
					}

					// If the next round is a death, the survived image is released, since
					// decideOutcome has queued the death images instead.
					if (!this.survived) {
						this.survivedImage.image = null;
					}

					this.updateLoader();
				}
				}
			} catch (Throwable e) {
				;
			}

            Midlet.updateVolume(this.midlet);
		}
		Midlet.setPendingKey(midlet, 0);
	}

	protected final void showNotify() {
	}

	protected final void hideNotify() {
	}

}
