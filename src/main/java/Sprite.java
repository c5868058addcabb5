/*
 * Models one object placed on a map: its animation playback, position, hit and touch boxes, and
 * the behaviour chosen by its flag bits. A sprite is read from a binary record by readFrom,
 * configured by init, and then each tick interact runs its behaviour, update moves it and works
 * out onScreen, advanceFrame steps the animation and draw renders it. Behaviours report to the
 * shared Stage by writing eventKind, eventSubKind and eventAnim and then calling fireEvent with a
 * code, and most of these calls are skipped while Battle.instance is set. Followers trail a target
 * sprite through a two-slot history driven by the static state, and the static chestIndex numbers
 * chests in the order init meets them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   /**
    * Mode shared by every follower, read in updateFollow: 0 reattaches an inactive follower and
    * records, 1 forces it active and records, 2 parks it on its target and deactivates it.
    */
   public static int state = 0;
   /**
    * When non-null, update hands the whole tick to updateFollow and skips movement, tile collision
    * and the onScreen test.
    */
   public Sprite target = null;
   /**
    * Two rows of six ints: x, y, depth, surface, animIndex modulo 8, and loop stored as 1 or 0.
    * The row written by followTarget leaves the last two at 0.
    */
   public int[][] history = null;
   /**
    * Also holds a chest's bit index: init stores chestIndex here and openChest sets that bit in
    * chestFlags.
    */
   private int historyHead = 0;
   private int historyTail = 0;
   /**
    * Rises from 1 to 2 while the history fills and then stays at 2, which switches recordHistory
    * into replay.
    */
   private int historyCount = 0;

   public int posX;
   public int posY;
   public int prevX;
   public int prevY;
   /**
    * targetX and targetY are the destination in world coordinates for flag 1024 movement, set by
    * moveToTarget.
    */
   public int targetX;
   public int targetY;
   public int speed;
   public int velX;
   public int velY;
   /**
    * Ticks an inactive wanderer has spent standing still. It is reset to 0 when an encounter
    * starts.
    */
   private int idleCount = 0;
   /**
    * minX, minY, maxX and maxY bound a wanderer's patrol. They are set by pickWanderDir and
    * applied in wander only while clamped is false.
    */
   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   /**
    * For wanderers, false means patrolling inside the bounds with the normal touch box, and true
    * means chasing the player with an enlarged touch box. init sets it false for wanderers.
    */
   private boolean clamped = true;
   /**
    * Patrol axis picked by pickWanderDir; wander reverses only the velocity on this axis.
    */
   private boolean horizontal = true;
   /**
    * For exit sprites, true once the player has been seen outside the touch box. It is false by
    * default, so a player who starts inside must leave and come back before the exit fires.
    */
   public boolean touching;
   /**
    * Incremented each time init meets a chest, so each chest gets the next bit of chestFlags for
    * the current map.
    */
   public static int chestIndex = 0;
   public Stage stage;
   public short subKind;
   public short kind;
   /**
    * May be shared by several sprites, because copyOf copies the reference rather than the object.
    */
   public Animation animation;
   public int animIndex;
   public int prevAnimIndex;
   public int frameIndex;
   /**
    * Low 10 bits of the current frame entry, which is the frame number passed to Animation.draw.
    */
   public int frameId;
   public int frameTicks;
   public boolean loop = true;
   public boolean animFinished;
   /**
    * Read as a signed byte from the record, and copied from the target by followers.
    */
   public int depth;
   /**
    * Layer number computed from terrain codes, 0 or 2 for codes 4 and 5. Collision checks compare
    * it unless told to ignore it, and resolveTiles uses it to choose which of codes 8 and 9 block.
    */
   public int surface;
   /**
    * Bits used in this class: 1 flipX, 2 flipY, 4 enabled, 8 active, 32 party member, 64 bounce,
    * 128 absolutePos, 256 animation-end and sprite-to-sprite events, 1024 moving to
    * targetX/targetY, 2048 wanderer, 4096 chest, 8192 talker, 16384 hint holder, 32768 save point,
    * 65536 active on contact, 131072 exit.
    */
   public int flags;
   public boolean flipX;
   public boolean flipY;
   public boolean active = true;
   public boolean enabled;
   /**
    * When set, advanceFrame disables the sprite through setEnabled once its animation runs past
    * its last frame.
    */
   public boolean bounce;
   public boolean onScreen = true;
   /**
    * When set, posX and posY are screen coordinates, so draw and the onScreen test ignore the
    * camera.
    */
   public boolean absolutePos = false;
   /**
    * Left, top, right, bottom relative to posX and posY. readFrom stores right and bottom edges,
    * not sizes. Both boxes start empty until readFrom or copyOf fills them.
    */
   public short[] hitBox = new short[0];
   public short[] touchBox = new short[0];
   /**
    * Per-behaviour parameters whose meaning depends on the flag bits, for example a party slot, a
    * chest's contents or a wanderer's battle ids.
    */
   public short[] params = new short[0];
   /**
    * Size of the shield aura drawn around the player; 0 draws none.
    */
   public int auraState = 0;

   /**
    * Bare sprite with no stage or animation, used by copyOf, which fills every field it needs.
    */
   public Sprite() {}

   /**
    * A failed animation load is only logged, which leaves animation null, and the sprite starts
    * both disabled and inactive.
    */
   public Sprite(String sprName, int id, boolean cached, int mode) {
      try {
         this.animation = new Animation(sprName, id, cached, mode);
      } catch (Exception e) {
         SmsBilling.logError(e);
      }

      this.enabled = false;
      this.active = false;
   }

   /**
    * Binds the sprite to its stage, which every event, collision and terrain method dereferences.
    */
   public Sprite(Stage stg) {
      this.stage = stg;
   }

   /**
    * The record begins with a short that counts the bytes after it. The fixed part after that
    * short is 28 bytes (1+1+1+4+1+4+8+8), and whatever remains holds 2-byte params.
    */
   public void readFrom(DataInputStream dis) throws IOException {
      // Example: a length of 34 gives (34 - 28) / 2 = 3 params.
      int paramCount = (dis.readShort() - 28) / 2;
      this.kind = (short) dis.readUnsignedByte();
      this.animIndex = dis.readUnsignedByte();
      this.depth = dis.readByte();
      this.flags = dis.readInt();
      this.flipX = (this.flags & 1) != 0;
      this.flipY = (this.flags & 2) != 0;
      this.enabled = (this.flags & 4) != 0;
      this.active = (this.flags & 8) != 0;
      this.bounce = (this.flags & 64) != 0;
      this.absolutePos = (this.flags & 128) != 0;
      // One byte of the record is not used.
      dis.skipBytes(1);
      this.posX = dis.readShort();
      this.posY = dis.readShort();
      this.hitBox = new short[4];
      this.hitBox[0] = dis.readShort();
      this.hitBox[1] = dis.readShort();
      this.hitBox[2] = dis.readShort();
      // The stream stores width and height, which are turned into right and bottom edges here.
      // Example: left -8 and width 15 give right 7.
      this.hitBox[2] = (short) (this.hitBox[0] + this.hitBox[2]);
      this.hitBox[3] = dis.readShort();
      this.hitBox[3] = (short) (this.hitBox[1] + this.hitBox[3]);
      this.touchBox = new short[4];
      this.touchBox[0] = dis.readShort();
      this.touchBox[1] = dis.readShort();
      this.touchBox[2] = dis.readShort();
      this.touchBox[2] = (short) (this.touchBox[0] + this.touchBox[2]);
      this.touchBox[3] = dis.readShort();
      this.touchBox[3] = (short) (this.touchBox[1] + this.touchBox[3]);
      // With no params the empty array from the field initializer stays, so getParam returns -1
      // and setParam does nothing.
      if (paramCount != 0) {
         this.params = new short[paramCount];

         for (int pi = 0; pi < paramCount; ++pi) {
            this.params[pi] = dis.readShort();
         }
      }
   }

   /**
    * Copies this sprite by passing itself to copyOf.
    */
   public Sprite copy() {
      return this.copyOf(this);
   }

   /**
    * Builds the copy from src, not from this. Stage and animation are shared, while the three box
    * arrays are copied so later edits do not reach the source. subKind, speed, target, history and
    * prevX/prevY are not copied and keep their defaults.
    */
   public Sprite copyOf(Sprite src) {
      Sprite copy = new Sprite();
      copy.stage = src.stage;
      copy.kind = src.kind;
      copy.animation = src.animation;
      copy.animIndex = src.animIndex;
      copy.prevAnimIndex = src.prevAnimIndex;
      copy.frameIndex = src.frameIndex;
      copy.frameId = src.frameId;
      copy.frameTicks = src.frameTicks;
      copy.loop = src.loop;
      copy.animFinished = src.animFinished;
      copy.depth = src.depth;
      copy.surface = src.surface;
      copy.flags = src.flags;
      copy.flipX = src.flipX;
      copy.flipY = src.flipY;
      copy.active = src.active;
      copy.enabled = src.enabled;
      copy.onScreen = src.onScreen;
      copy.bounce = src.bounce;
      copy.absolutePos = src.absolutePos;
      copy.posX = src.posX;
      copy.posY = src.posY;
      copy.velX = src.velX;
      copy.velY = src.velY;
      // Fresh arrays matter because growTouchBox, shrinkTouchBox and init rewrite box entries in
      // place.
      copy.hitBox = new short[src.hitBox.length];
      System.arraycopy(src.hitBox, 0, copy.hitBox, 0, src.hitBox.length);
      copy.touchBox = new short[src.touchBox.length];
      System.arraycopy(src.touchBox, 0, copy.touchBox, 0, src.touchBox.length);
      copy.params = new short[src.params.length];
      System.arraycopy(src.params, 0, copy.params, 0, src.params.length);
      return copy;
   }

   /**
    * Releases the animation with the given mode and drops the arrays. Afterwards the sprite must
    * not be updated, drawn or tested for collision, since those paths index hitBox.
    */
   public void release(int mode) {
      if (this.animation != null) {
         this.animation.release(mode);
         this.animation = null;
      }

      this.hitBox = null;
      this.touchBox = null;
      this.params = null;
   }

   /**
    * Only deactivation outside a battle reports anything: it fires event 10 carrying this sprite's
    * kind, subKind and animation. Activating fires nothing.
    */
   public void setActive(boolean on) {
      this.active = on;
      if (!on && Battle.instance == null) {
         this.stage.eventKind = this.kind;
         this.stage.eventSubKind = this.subKind;
         this.stage.eventAnim = this.animIndex;
         this.stage.fireEvent(10);
      }
   }

   /**
    * Same pattern as setActive, but disabling fires event 11.
    */
   public void setEnabled(boolean on) {
      this.enabled = on;
      if (!on && Battle.instance == null) {
         this.stage.eventKind = this.kind;
         this.stage.eventSubKind = this.subKind;
         this.stage.eventAnim = this.animIndex;
         this.stage.fireEvent(11);
      }
   }

   public void clearAura() {
      this.auraState = 0;
   }

   /**
    * Indexes past the end are ignored, and the value is truncated to a short.
    */
   public void setParam(int index, int value) {
      if (index >= this.params.length) {
         return;
      }

      this.params[index] = (short) value;
   }

   /**
    * Returns -1 for an index past the end, which cannot be told apart from a stored -1.
    */
   public short getParam(int index) {
      if (index >= this.params.length) {
         return -1;
      }

      return this.params[index];
   }

   /**
    * Without force, asking for the animation already playing leaves it running rather than
    * restarting it. A negative index is stored but frameId is left unchanged.
    */
   public void setAnim(int newAnim, boolean force) {
      if (!force && this.animIndex == newAnim) {
         return;
      }

      this.prevAnimIndex = this.animIndex;
      this.animIndex = newAnim;
      this.frameIndex = 0;
      if (this.animIndex >= 0) {
         if (this.animIndex < this.animation.frames.length) {
            // Example of the wrap below: with 10 animations, newAnim 12 takes its frameId from
            // animation 2, while animIndex keeps 12, so advanceFrame later returns early for it.
            this.frameId = this.animation.frames[this.animIndex][0] & 1023;
         } else {
            this.frameId = this.animation.frames[this.animIndex % this.animation.frames.length][0] & 1023;
         }
      }
      this.frameTicks = 0;
      this.animFinished = false;
   }

   /**
    * Wraps the frame number: with 4 frames, frame 6 becomes 2. animIndex must name an existing
    * animation.
    */
   public void setFrame(int frame) {
      int newFrame = frame % this.animation.frames[this.animIndex].length;
      this.frameIndex = newFrame;
      this.frameId = this.animation.frames[this.animIndex][this.frameIndex] & 1023;
      this.frameTicks = 0;
   }

   /**
    * Forces a restart even if anim is already playing, and then jumps to the requested frame.
    */
   public void setAnimFrame(int anim, int frame) {
      this.setAnim(anim, true);
      this.setFrame(frame);
   }

   /**
    * frameTicks is counted even when the early return below fires, so that tick is not lost.
    */
   public void advanceFrame() {
      ++this.frameTicks;
      if (this.animation == null || this.animIndex >= this.animation.frames.length || this.frameIndex >= this.animation.frames[this.animIndex].length) {
         return;
      }

      // the upper six bits of a frame entry hold its duration in ticks
      if (this.frameTicks >= (this.animation.frames[this.animIndex][this.frameIndex] & '\uffff') >> 10) {
         // Example: entry 0x0C05 lasts 3072 >> 10 = 3 ticks, and its frame number is 0x0C05 & 1023
         // = 5.
         ++this.frameIndex;
         // Runs once the last frame's duration has elapsed.
         if (this.frameIndex >= this.animation.frames[this.animIndex].length) {
            this.animFinished = true;
            // Flag 256 makes the end of an animation fire event 9, outside battles only.
            if ((this.flags & 256) != 0 && Battle.instance == null) {
               this.stage.eventKind = this.kind;
               this.stage.eventSubKind = this.subKind;
               this.stage.eventAnim = this.animIndex;
               this.stage.fireEvent(9);
            }

            if (this.bounce && this.animFinished) {
               this.setEnabled(false);
            }
            // Looping restarts at frame 0. Otherwise the last frame is kept, so this block runs
            // again and event 9 fires again each time that frame's duration passes.
            if (this.loop) {
               this.frameIndex = 0;
            } else {
               --this.frameIndex;
            }
         }
         this.frameId = this.animation.frames[this.animIndex][this.frameIndex] & 1023;
         this.frameTicks = 0;
      }
   }

   /**
    * Sums the tick durations of the current animation, and returns 10 when animIndex is past the
    * end. Example: durations 3, 3 and 4 give 10.
    */
   public int getAnimDuration() {
      int total = 0;
      if (this.animIndex >= this.animation.frames.length) {
         return 10;
      }

      for (int i = 0; i < this.animation.frames[this.animIndex].length; ++i) {
         total += (this.animation.frames[this.animIndex][i] & '\uffff') >> 10;
      }

      return total;
   }

   /**
    * Subtracts the camera offset unless absolutePos is set, then draws the current frameId with
    * the flip flags.
    */
   public void draw(Graphics gfx, int offX, int offY) {
      int drawX = this.posX;
      int drawY = this.posY;
      if (!this.absolutePos) {
         drawX = this.posX - offX;
         drawY = this.posY - offY;
      }

      this.animation.draw(gfx, drawX, drawY, this.flipX, this.flipY, this.frameId);
   }

   /**
    * Starts following: the follower is placed on the target, and only history slot 0 is filled.
    * Setting historyCount to 1 makes the next recordHistory fill slot 1 before replay begins.
    */
   public void followTarget(Sprite target) {
      this.target = target;
      this.history = new int[2][6];
      this.history[0][0] = target.posX;
      this.history[0][1] = target.posY;
      this.history[0][2] = target.depth;
      this.history[0][3] = target.surface;
      this.history[0][4] = target.animIndex;
      this.loop = target.loop;
      this.historyHead = 0;
      this.historyCount = 1;
      this.posX = target.posX;
      this.posY = target.posY;
      this.historyTail = 0;
      this.depth = target.depth;
      this.surface = target.surface;
   }

   /**
    * Behaviour is chosen by the static state shared by all followers.
    */
   private void updateFollow() {
      switch (Sprite.state) {
         case 0:
            if (!this.active) {
               this.active = true;
               // Resuming reattaches from scratch, so the follower starts on the target rather
               // than replaying old history, and faces the same way as the target.
               this.followTarget(this.target);
               this.setAnim(this.target.animIndex % 8, true);
            }
            this.recordHistory();
            break;
         case 1:
            this.active = true;
            this.recordHistory();
            break;
         case 2:
            // Keeps the follower on top of the target. Depth and surface are copied only on the
            // tick it goes inactive.
            this.posX = this.target.posX;
            this.posY = this.target.posY;
            if (this.active) {
               this.depth = this.target.depth;
               this.surface = this.target.surface;
               this.active = false;
            }
      }

   }

   /**
    * Replays the target's state with a delay. Trace: after followTarget slot 0 holds t0. The next
    * call writes t1 into slot 1. At t2 the follower takes slot 0 (t0) and overwrites it with t2.
    * At t3 it takes slot 1 (t1). So the follower stays two recorded steps behind.
    */
   private void recordHistory() {
      if (this.historyCount < 2) {
         this.historyHead = (this.historyHead + 1) % 2;
         this.history[this.historyHead][0] = this.target.posX;
         this.history[this.historyHead][1] = this.target.posY;
         this.history[this.historyHead][2] = this.target.depth;
         this.history[this.historyHead][3] = this.target.surface;
         // Modulo 8 keeps only the base direction animations 0 to 7.
         this.history[this.historyHead][4] = this.target.animIndex % 8;
         this.history[this.historyHead][5] = this.target.loop ? 1 : 0;
         ++this.historyCount;
      } else {
         // Replay takes the oldest slot, which historyTail points to.
         this.posX = this.history[this.historyTail][0];
         this.posY = this.history[this.historyTail][1];
         this.depth = this.history[this.historyTail][2];
         this.surface = this.history[this.historyTail][3];
         this.loop = this.history[this.historyTail][5] == 1;
         this.velX = this.target.velX;
         this.velY = this.target.velY;
         // While the target stands still, the follower stops, copies the target's facing and
         // leaves the history untouched, so the gap between them is kept, not closed.
         if (this.target.velX == 0 && this.target.velY == 0) {
            this.velX = 0;
            this.velY = 0;
            this.setAnim(this.target.animIndex % 8, false);
         } else {
            // The slot just consumed becomes the newest one, and the tail moves on to the other
            // slot.
            this.setAnim(this.history[this.historyTail][4], false);
            this.historyHead = this.historyTail;
            this.history[this.historyHead][0] = this.target.posX;
            this.history[this.historyHead][1] = this.target.posY;
            this.history[this.historyHead][2] = this.target.depth;
            this.history[this.historyHead][3] = this.target.surface;
            this.history[this.historyHead][4] = this.target.animIndex % 8;
            this.history[this.historyHead][5] = this.target.loop ? 1 : 0;
            this.historyTail = (this.historyTail + 1) % 2;
         }
      }

   }

   /**
    * Followers skip everything below. Other sprites move by their velocity. The player is then
    * kept inside the stage and pushed out of blocking tiles.
    */
   public void update() {
      if (this.target != null) {
         this.updateFollow();
         return;
      }
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.posX += this.velX;
      this.posY += this.velY;
      if (this == this.stage.player) {
         // Bounds use the hitBox so the box stays on the map. Example: hitBox[0] = -8 gives a
         // minimum posX of 8, which puts the left edge at 0.
         this.posX = SmsBilling.clamp(this.posX, 0 - this.hitBox[0], this.stage.width - this.hitBox[2]);
         this.posY = SmsBilling.clamp(this.posY, 0 - this.hitBox[1], this.stage.height - this.hitBox[3]);
         this.resolveTiles();
      }

      // Flag 1024 snaps a coordinate to its target once it is within one step, so movement does
      // not overshoot. Example: posX 100, targetX 104, velX 8 gives |−4| ≤ 8, so posX becomes 104.
      if (this.getFlag(1024)) {
         if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
            this.posX = this.targetX;
            // For the player, arriving on either axis stops both velocities and clears the flag.
            // Other sprites stop only when both coordinates match, as checked below.
            if (this == this.stage.player) {
               this.velX = 0;
               this.velY = 0;
               this.setFlag(1024, false);
            }
         }

         if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
            this.posY = this.targetY;
            if (this == this.stage.player) {
               this.velX = 0;
               this.velY = 0;
               this.setFlag(1024, false);
            }
         }

         if (this.posX == this.targetX && this.posY == this.targetY) {
            this.velX = 0;
            this.velY = 0;
            this.setFlag(1024, false);
         }
      }

      // Visible when the hitBox overlaps the view rectangle, measured in screen coordinates for
      // absolutePos and otherwise offset by the camera.
      if (this.absolutePos) {
         this.onScreen = this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.stage.viewWidth && this.posY + this.hitBox[3] >= 0 && this.posY + this.hitBox[1] <= this.stage.viewHeight;
      } else {
         this.onScreen = this.posX + this.hitBox[2] >= this.stage.cameraX && this.posX + this.hitBox[0] <= this.stage.cameraX + this.stage.viewWidth && this.posY + this.hitBox[3] >= this.stage.cameraY && this.posY + this.hitBox[1] <= this.stage.cameraY + this.stage.viewHeight;
      }
   }

   /**
    * Compares the hitBoxes of both sprites. Unless ignoreSurface is set, both sprites must also be
    * on the same surface. A null other gives false.
    */
   public boolean collidesWith(Sprite other, boolean ignoreSurface) {
      if (other == null) {
         return false;
      }

      boolean hit = Renderer.intersects(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
      if (ignoreSurface) {
         return hit;
      } else {
         return this.surface == other.surface && hit;
      }
   }

   /**
    * Tests this sprite's touchBox against the other's hitBox, so a.touchesWith(b) can differ from
    * b.touchesWith(a).
    */
   public boolean touchesWith(Sprite other, boolean ignoreSurface) {
      if (other == null) {
         return false;
      }

      boolean touch = Renderer.intersects(this.posX + this.touchBox[0], this.posY + this.touchBox[1], this.posX + this.touchBox[2], this.posY + this.touchBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
      if (ignoreSurface) {
         return touch;
      } else {
         return this.surface == other.surface && touch;
      }
   }

   /**
    * Configures the sprite from its flag bits after loading. Party sprites register at
    * partySprites[params[0]], so they need at least one param.
    */
   public void init() {
      if ((this.flags & 32) != 0) {
         this.stage.partySprites[this.params[0]] = this;
         this.speed = 8;
         this.hitBox[0] = -8;
         this.hitBox[1] = -10;
         this.hitBox[2] = 7;
         this.hitBox[3] = 5;
      }
      // Runs after the party hitBox is set, so the surface comes from the final box.
      this.updateTerrain();
      // Speed must be set before pickWanderDir, which uses it for the patrol velocity. The touch
      // box becomes a 64 by 64 square around the position.
      if ((this.flags & 2048) != 0) {
         this.speed = 2;
         this.clamped = false;
         this.pickWanderDir();
         this.touchBox[0] = -32;
         this.touchBox[1] = -32;
         this.touchBox[2] = 32;
         this.touchBox[3] = 32;
      } else if ((this.flags & 4096) != 0) {
         // A chest shows animation 1 if its bit is set for the current map. Example: the third
         // chest init meets uses bit 2. The bit index is kept in historyHead for openChest.
         this.animIndex = (GameConstants.chestFlags[MenuScreens.mapIndex] & 1 << chestIndex) != 0 ? 1 : 0;
         this.historyHead = chestIndex;
         ++chestIndex;
      } else if ((this.flags & 16384) != 0) {
         // The stage keeps one hint sprite, which pushHint later moves and shows. Bounce makes it
         // hide itself when its animation ends.
         this.stage.hintSprite = this;
         this.bounce = true;
      }

   }

   /**
    * The player only handles input and movement. Every other sprite first raises its trigger
    * events and then runs one behaviour, checked in the order of the flag tests below, so a sprite
    * with several role bits uses only the first match.
    */
   public void interact() {
      if (this == this.stage.player) {
         this.updatePlayer();
      } else {
         this.checkTriggers();
         if ((this.flags & 2048) != 0) {
            this.wander();
         } else if ((this.flags & 4096) != 0) {
            this.openChest();
         } else if ((this.flags & 8192) != 0) {
            this.talk();
         } else if ((this.flags & 32768) != 0) {
            this.save();
         } else if ((this.flags & 65536) != 0) {
            this.activateOnContact();
         } else if ((this.flags & 131072) != 0) {
            // The exit fires only on the tick the player enters the touch box after having been
            // outside, so standing inside does not repeat it.
            if (this.touchesWith(this.stage.player, true)) {
               if (this.touching) {
                  this.stage.leave(GameConstants.graphics);
                  MenuScreens.showPopup(GameConstants.graphics, GameMessages.notice, 20, 1);
               }

               this.touching = false;
            } else {
               this.touching = true;
            }
         }

      }
   }

   /**
    * Overlap with the player fires event 4 for the hitBox and event 5 for the touchBox, both
    * ignoring surface. Several events can fire in one tick.
    */
   public void checkTriggers() {
      if (this.collidesWith(this.stage.player, true)) {
         this.stage.eventKind = this.kind;
         this.stage.eventSubKind = this.subKind;
         this.stage.eventAnim = this.animIndex;
         this.stage.fireEvent(4);
      }

      if (this.touchesWith(this.stage.player, true)) {
         this.stage.eventKind = this.kind;
         this.stage.eventSubKind = this.subKind;
         this.stage.eventAnim = this.animIndex;
         this.stage.fireEvent(5);
      }

      // With flag 256, each other enabled flag-256 sprite is checked as well. The other sprite's
      // identity is written to the stage before events 6 and 7.
      if ((this.flags & 256) != 0) {
         for (int i = 0; i < this.stage.spriteCount; ++i) {
            if (this.stage.sprites[i] != null && this.stage.sprites[i].enabled && (this.stage.sprites[i].flags & 256) != 0 && this.stage.sprites[i] != this) {
               if (this.collidesWith(this.stage.sprites[i], true)) {
                  this.stage.eventKind = this.kind;
                  this.stage.eventSubKind = this.subKind;
                  this.stage.eventAnim = this.animIndex;
                  this.stage.otherKind = this.stage.sprites[i].kind;
                  this.stage.otherSubKind = this.stage.sprites[i].subKind;
                  this.stage.otherAnim = this.stage.sprites[i].animIndex;
                  this.stage.fireEvent(6);
               }

               if (this.touchesWith(this.stage.sprites[i], true)) {
                  this.stage.eventKind = this.kind;
                  this.stage.eventSubKind = this.subKind;
                  this.stage.eventAnim = this.animIndex;
                  this.stage.otherKind = this.stage.sprites[i].kind;
                  this.stage.otherSubKind = this.stage.sprites[i].subKind;
                  this.stage.otherAnim = this.stage.sprites[i].animIndex;
                  this.stage.fireEvent(7);
               }
            }
         }
      }

   }

   /**
    * An inactive wanderer stands still and counts ticks. An active one patrols or chases, and
    * starts a battle when its hitBox meets the player's on the same surface.
    */
   public void wander() {
      if (!this.active) {
         this.velX = 0;
         this.velY = 0;
         ++this.idleCount;
         // It wakes up after 200 idle ticks only when params[0] is 1; any other value leaves it
         // inactive.
         if (this.idleCount >= 200 && this.params[0] == 1) {
            this.active = true;
         }

      } else {
         // Patrol bounds apply only while not chasing.
         if (!this.clamped) {
            this.posX = SmsBilling.clamp(this.posX, this.minX, this.maxX);
            this.posY = SmsBilling.clamp(this.posY, this.minY, this.maxY);
         }

         this.resolveTiles();
         // An encounter needs no active shield and at least two params, because the battle id is
         // taken from params starting at index 1.
         if (this.active && this.collidesWith(this.stage.player, false) && !GameConstants.shieldActive && this.params.length >= 2) {
            this.idleCount = 0;
            this.active = false;
            short battleId = this.params[SmsBilling.randomInt(1, this.params.length - 1)];
            GameConstants.world.transition(GameConstants.graphics, 5, 0);
            SmsBilling.playMusic(5, true);
            // A start result of 2 also calls changeState before the common return to state 3
            // below.
            if (2 == (new Battle()).start(battleId, 2, 0)) {
               GameConstants.changeState(0, -1, -1, -1);
            }

            GameConstants.setState(3);
            Battle.active = false;
         } else {
            // Entering chase grows the touch box by half and raises speed to 6. The velocity then
            // points at the player.
            if (this.touchesWith(this.stage.player, false)) {
               if (!this.clamped) {
                  this.clamped = true;
                  this.growTouchBox();
                  this.speed = 6;
               }

               this.setVelocity(this.posX - this.stage.player.posX, this.posY - this.stage.player.posY);
            } else {
               // Losing the player shrinks the box back, drops to speed 2 and picks a new patrol
               // around the current position.
               if (this.clamped) {
                  this.clamped = false;
                  this.shrinkTouchBox();
                  this.speed = 2;
                  this.pickWanderDir();
               }

               // Reverses at a bound. This relies on the clamp above setting the position exactly
               // to minX, maxX, minY or maxY.
               if (this.horizontal) {
                  if (this.posX == this.minX || this.posX == this.maxX) {
                     this.velX *= -1;
                  }
               } else if (this.posY == this.minY || this.posY == this.maxY) {
                  this.velY *= -1;
               }

            }
         }
      }
   }

   /**
    * Picks an axis at random and bounds centred on the current position, with the half-width taken
    * from randomInt(16, 24). The other axis is fixed, and the velocity is plus or minus speed in a
    * random direction.
    */
   private void pickWanderDir() {
      this.horizontal = SmsBilling.randomInt(0, 1) == 0;
      int range = SmsBilling.randomInt(16, 24);
      if (this.horizontal) {
         this.minX = this.posX - range;
         this.maxX = this.posX + range;
         this.maxY = this.posY;
         this.minY = this.posY;
         this.velX = (SmsBilling.randomInt(0, 1) == 0 ? 1 : -1) * this.speed;
         this.velY = 0;
      } else {
         this.minY = this.posY - range;
         this.maxY = this.posY + range;
         this.minX = this.posX;
         this.maxX = this.posX;
         this.velY = (SmsBilling.randomInt(0, 1) == 0 ? 1 : -1) * this.speed;
         this.velX = 0;
      }

   }

   /**
    * Splits speed between the axes in proportion to the offset and moves opposite to its sign,
    * that is toward the point the offset is measured from. Example: speed 6 and offset (30, -10)
    * give x = 180 / 40 = 4 and y = 2, so velX = -4 and velY = 2.
    */
   private void setVelocity(int relX, int relY) {
      int absX = Math.abs(relX);
      int absY = Math.abs(relY);
      int x = this.speed;
      int y = this.speed;
      // With a zero offset both components stay at full speed, and both signs come out positive.
      if (absX != 0 || absY != 0) {
         x = this.speed * absX / (absX + absY);
         y = this.speed - x;
      }

      this.velX = (relX > 0 ? -1 : 1) * x;
      this.velY = (relY > 0 ? -1 : 1) * y;
   }

   /**
    * Each side is scaled by 3/2 with integer division. Example: -32 becomes -96 and then -48, and
    * 32 becomes 48. Compound assignment casts the result back to short.
    */
   private void growTouchBox() {
      for (int i = 0; i < 2; ++i) {
         this.touchBox[i] *= 3;
         this.touchBox[i + 2] *= 3;
      }

      for (int i = 0; i < 4; ++i) {
         this.touchBox[i] /= 2;
      }

   }

   /**
    * Each side is scaled by 2/3. Example: -48 becomes -96 and then -32, so a ±32 box returns
    * exactly to its size after growTouchBox.
    */
   private void shrinkTouchBox() {
      for (int i = 0; i < 2; ++i) {
         this.touchBox[i] *= 2;
         this.touchBox[i + 2] *= 2;
      }

      for (int i = 0; i < 4; ++i) {
         this.touchBox[i] /= 3;
      }

   }

   /**
    * Needs a hit and key 256 this frame. animIndex 0 means closed. params[0] chooses item,
    * equipment or money; params[1] is the id or amount; a non-zero params[2] requires GameConstants.hasKey.
    * Opening sets this chest's bit and shows animation 1.
    */
   public void openChest() {
      String itemName;
      // Both overlap and key 256 must be present in the same tick.
      if (this.collidesWith(this.stage.player, true) && Renderer.isPressed(256)) {
         if (this.animIndex == 0) {
            if (this.params[2] != 0 && !GameConstants.hasKey) {
               MenuScreens.showPopup(GameConstants.graphics, "\u9501\u7740\u7684", 15, 1);
               Renderer.resetInput();
            } else {
               if (this.params[0] == 0) {
                  GameConstants.inventory.addItem(this.params[1], 1);
                  itemName = Tables.items[this.params[1]][0];
               } else if (this.params[0] == 1) {
                  GameConstants.inventory.addEquipment(this.params[1], 1);
                  itemName = Tables.equipment[this.params[1]][0];
               } else {
                  GameConstants.inventory.money += this.params[1];
                  itemName = "\u6587\u94b1";
               }

               this.setAnim(1, false);
               // Recording the bit in chestFlags lets init show the chest as open the next time
               // this map is loaded.
               GameConstants.chestFlags[MenuScreens.mapIndex] |= 1 << this.historyHead;
               StringBuffer sb = new StringBuffer();
               if (this.params[2] == 1) {
                  sb.append("");
               }

               sb.append("\u83b7\u5f97");
               // For money, the amount is printed before the fixed name.
               if (this.params[0] == 2) {
                  sb.append(this.params[1]);
               }

               sb.append(itemName);
               MenuScreens.showPopup(GameConstants.graphics, sb.toString(), 15, 1);
            }
         } else {
            MenuScreens.showPopup(GameConstants.graphics, "\u5df2\u6253\u5f00", 15, 1);
         }
      }
   }

   /**
    * While the hitBoxes overlap, the sprite turns toward the player along the larger axis: 3 when
    * the player is to the right, 2 to the left, 0 above and 1 below. Ties go to the vertical
    * cases, and an exact overlap of positions changes nothing.
    */
   public void talk() {
      if (this.collidesWith(this.stage.player, true)) {
         if (this.posX < this.stage.player.posX && Math.abs(this.posX - this.stage.player.posX) > Math.abs(this.posY - this.stage.player.posY)) {
            this.setAnim(3, false);
         } else if (this.posX > this.stage.player.posX && Math.abs(this.posX - this.stage.player.posX) > Math.abs(this.posY - this.stage.player.posY)) {
            this.setAnim(2, false);
         } else if (this.posY > this.stage.player.posY && Math.abs(this.posX - this.stage.player.posX) <= Math.abs(this.posY - this.stage.player.posY)) {
            this.setAnim(0, false);
         } else if (this.posY < this.stage.player.posY && Math.abs(this.posX - this.stage.player.posX) <= Math.abs(this.posY - this.stage.player.posY)) {
            this.setAnim(1, false);
         }

         // A non-empty dialogue for params[0] is selected through Stage.dialogueIndex. An empty
         // one shows hint animation 3 instead.
         if (this.params.length > 0) {
            if (this.stage.dialogues[this.params[0]].length() > 0) {
               Stage.dialogueIndex = this.params[0];
            } else {
               this.pushHint(3);
            }
         }

      }
   }

   /**
    * Shows the hint while the hitBoxes overlap on the same surface. On confirmation it saves, then
    * refills hp and mp for every party member and shows a popup.
    */
   public void save() {
      if (this.collidesWith(this.stage.player, false)) {
         this.pushHint(3);
         if (Renderer.isConfirm() && MenuScreens.confirmMessage(GameConstants.graphics, "是否确定要存档?")) {
            GameConstants.saveGame(1);

            for (int i = 0; i < GameConstants.inventory.memberCount; ++i) {
               Actor member = GameConstants.inventory.members[i];
               member.hp = member.maxHp;
               member.mp = member.maxMp;
            }

            MenuScreens.showPopup(GameConstants.graphics, "存盘完成!", 10, 1);
         }
      }

   }

   /**
    * active mirrors the overlap each tick. Outside battles, each tick without overlap fires event
    * 10 again through setActive.
    */
   public void activateOnContact() {
      this.setActive(this.collidesWith(this.stage.player, true));
   }

   /**
    * Does nothing while the hint is already enabled, so a showing hint is not restarted. Otherwise
    * it places the hint 25 pixels above this sprite. Requires stage.hintSprite to have been set by
    * init.
    */
   public void pushHint(int hintAnim) {
      if (!this.stage.hintSprite.enabled) {
         this.stage.hintSprite.setAnim(hintAnim, true);
         this.stage.hintSprite.enabled = true;
         this.stage.hintSprite.active = true;
         this.stage.hintSprite.loop = true;
         this.stage.hintSprite.posX = this.posX;
         this.stage.hintSprite.posY = this.posY - 25;
      }

   }

   /**
    * Tiles are resolved first against the position update left. Then keys set the velocity, and a
    * pointer target, if any, overrides it.
    */
   public void updatePlayer() {
      this.resolveTiles();
      this.handleInput();
      this.moveToTarget();
   }

   /**
    * Velocity is cleared every tick, so movement lasts only while a key is down. Keys are checked
    * in the order 1, 16, 64, 4, and only the first one held counts, giving velocities -y, +y, -x
    * and +x with walk animations 4, 5, 6 and 7.
    */
   private void handleInput() {
      this.velX = 0;
      this.velY = 0;
      if (Renderer.isPressed(1) || Renderer.isHeld(1)) {
         this.velX = 0;
         this.velY = -this.speed;
         this.loop = true;
         this.setAnim(4, false);
      } else if (!Renderer.isPressed(16) && !Renderer.isHeld(16)) {
         if (!Renderer.isPressed(64) && !Renderer.isHeld(64)) {
            if (Renderer.isPressed(4) || Renderer.isHeld(4)) {
               this.velY = 0;
               this.velX = this.speed;
               this.loop = true;
               this.setAnim(7, false);
            } else {
               // Maps a walk animation to the idle one facing the same way. Example: 6 gives (6 >>
               // 3 << 3) + 6 % 4 = 0 + 2 = 2. Idle animations 0 to 3 map to themselves.
               this.setAnim((this.animIndex >> 3 << 3) + this.animIndex % 4, false);
               if (Renderer.isPressed(32) || Renderer.isTapped(17)) {
                  MenuScreens.openMenu();
               }
            }
         } else {
            this.velY = 0;
            this.velX = -this.speed;
            this.loop = true;
            this.setAnim(6, false);
         }
      } else {
         this.velX = 0;
         this.velY = this.speed;
         this.loop = true;
         this.setAnim(5, false);
      }

   }

   /**
    * While the pointer is down, sets flag 1024 and a world target equal to the last touch plus the
    * camera. It then moves along the larger axis only, with ties going vertical, and asks the
    * world to track the player.
    */
   private void moveToTarget() {
      if (Renderer.pointerX != -1 && Renderer.pointerY != -1) {
         this.setFlag(1024, true);
         this.targetX = Renderer.lastTouchX + GameConstants.world.cameraX;
         this.targetY = Renderer.lastTouchY + GameConstants.world.cameraY;
         if (this.posX < this.targetX && Math.abs(this.targetX - this.posX) > Math.abs(this.targetY - this.posY)) {
            this.velX = Math.abs(this.speed);
            this.velY = 0;
            this.loop = true;
            this.setAnim(7, false);
         } else if (this.posX > this.targetX && Math.abs(this.targetX - this.posX) > Math.abs(this.targetY - this.posY)) {
            this.velX = -Math.abs(this.speed);
            this.velY = 0;
            this.loop = true;
            this.setAnim(6, false);
         } else if (this.posY < this.targetY && Math.abs(this.targetX - this.posX) <= Math.abs(this.targetY - this.posY)) {
            this.velY = Math.abs(this.speed);
            this.velX = 0;
            this.loop = true;
            this.setAnim(5, false);
         } else if (this.posY > this.targetY && Math.abs(this.targetX - this.posX) <= Math.abs(this.targetY - this.posY)) {
            this.loop = true;
            this.setAnim(4, false);
            this.velY = -Math.abs(this.speed);
            this.velX = 0;
         }

         GameConstants.world.trackTarget(this);
      }
   }

   /**
    * Returns 0 at once if any tile under the hitBox has code 0. Otherwise it returns the code of
    * the last tile scanned, which is the bottom-right one. Without map attributes it returns 8.
    */
   private int getTerrain() {
      if (this.stage.map != null && this.stage.map.attributes != null) {
         int hb_left = this.posX + this.hitBox[0];
         int hb_right = this.posX + this.hitBox[2];
         int hb_top = this.posY + this.hitBox[1];
         int hb_bottom = this.posY + this.hitBox[3];
         // Division truncates toward zero, so a slightly negative edge maps to tile 0. Example: -5
         // / 16 = 0. The clamps below then keep every index on the map.
         int tile_left = hb_left / this.stage.map.tileWidth;
         int tile_top = hb_top / this.stage.map.tileHeight;
         int tile_right = hb_right / this.stage.map.tileWidth;
         int tile_bottom = hb_bottom / this.stage.map.tileHeight;
         byte terrainCode = -1;
         int scan_ty = tile_top;
         int scan_tx = tile_left;
         tile_left = SmsBilling.clamp(tile_left, 0, this.stage.map.columns - 1);
         tile_right = SmsBilling.clamp(tile_right, 0, this.stage.map.columns - 1);
         tile_top = SmsBilling.clamp(tile_top, 0, this.stage.map.rows - 1);
         tile_bottom = SmsBilling.clamp(tile_bottom, 0, this.stage.map.rows - 1);

         for (scan_tx = tile_left; scan_tx <= tile_right; ++scan_tx) {
            for (scan_ty = tile_top; scan_ty <= tile_bottom; ++scan_ty) {
               terrainCode = this.stage.map.attributes.cells[scan_ty * this.stage.map.columns + scan_tx];
               if (terrainCode == 0) {
                  return terrainCode;
               }
            }
         }

         return terrainCode;
      } else {
         return 8;
      }
   }

   /**
    * Codes 8 and up give surface (code - 8) * 2, and codes 4 to 7 give (code - 4) * 2. Example: 9
    * gives 2, 5 gives 2 and 4 gives 0. Lower codes, including 0 and -1, leave surface unchanged
    * and return false.
    */
   public boolean updateTerrain() {
      int terrain = this.getTerrain();
      if (terrain >= 8) {
         this.surface = terrain - 8 << 1;
         return true;
      } else if (terrain >= 4) {
         this.surface = terrain - 4 << 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Pushes the sprite out of blocking tiles under its hitBox, then tries to slide it around a
    * blocked corner. Unlike getTerrain it requires stage.map and its attributes to be present.
    */
   public void resolveTiles() {
      boolean surfaceChanged = false;
      // blocked sides: 1 top, 2 bottom, 4 left, 8 right
      int collision = 0;
      int hb_left = this.posX + this.hitBox[0];
      int hb_right = this.posX + this.hitBox[2];
      int hb_top = this.posY + this.hitBox[1];
      int hb_bottom = this.posY + this.hitBox[3];
      // Tile range covered by the hitBox, clamped to the map below, so positions near or past the
      // edge still index valid cells.
      int fromX = hb_left / this.stage.map.tileWidth;
      int fromY = hb_top / this.stage.map.tileHeight;
      int toX = hb_right / this.stage.map.tileWidth;
      int toY = hb_bottom / this.stage.map.tileHeight;
      fromX = SmsBilling.clamp(fromX, 0, this.stage.map.columns - 1);
      toX = SmsBilling.clamp(toX, 0, this.stage.map.columns - 1);
      fromY = SmsBilling.clamp(fromY, 0, this.stage.map.rows - 1);
      toY = SmsBilling.clamp(toY, 0, this.stage.map.rows - 1);

      byte tileCode;
      int scanX;
      // The first pass takes the surface from the first tile with code 4 or 5 under the box,
      // scanning column by column.
      end:
      for (scanX = fromX; scanX <= toX; ++scanX) {
         for (int scanY = fromY; scanY <= toY; ++scanY) {
            tileCode = this.stage.map.attributes.cells[scanY * this.stage.map.columns + scanX];
            if (tileCode >= 4 && tileCode <= 5) {
               surfaceChanged = true;
               this.surface = tileCode - 4 << 1;
               break end;
            }
         }
      }

      for (scanX = fromX; scanX <= toX; ++scanX) {
         for (int scanY = fromY; scanY <= toY; ++scanY) {
            tileCode = this.stage.map.attributes.cells[scanY * this.stage.map.columns + scanX];
            // Keeps the low six bits. Example: -1 becomes 63, which never blocks.
            tileCode &= 63;
            // Code 0 blocks on every surface, code 9 only on surface 0 and code 8 only on surface
            // 2.
            if (tileCode == 0 || this.surface == 0 && tileCode == 9 || this.surface == 2 && tileCode == 8) {
               // A blocking tile pushes only on the side the sprite is moving toward, and only
               // from the edge column or row of the scanned range.
               if (scanX == fromX && this.velX < 0) {
                  // Places the left edge on the tile's right boundary. Example: tileWidth 16,
                  // scanX 3 and hitBox[0] -8 give posX 72, with the left edge at 64.
                  this.posX = (scanX + 1) * this.stage.map.tileWidth - this.hitBox[0];
                  collision |= 4;
               }

               if (scanX == toX && this.velX > 0) {
                  // Places the right edge one pixel short of the tile. Example: scanX 5, tileWidth
                  // 16 and hitBox[2] 7 give posX 72, with the right edge at 79.
                  this.posX = scanX * this.stage.map.tileWidth - this.hitBox[2] - 1;
                  collision |= 8;
               }

               if (scanY == fromY && this.velY < 0) {
                  this.posY = (scanY + 1) * this.stage.map.tileHeight - this.hitBox[1];
                  collision |= 1;
               }

               if (scanY == toY && this.velY > 0) {
                  this.posY = scanY * this.stage.map.tileHeight - this.hitBox[3] - 1;
                  collision |= 2;
               }
               // Any blocking tile stops the player and cancels pointer movement.
               if (this == this.stage.player) {
                  this.velX = 0;
                  this.velY = 0;
                  this.setFlag(1024, false);
               }
            }
         }
      }

      // slide around a blocked corner when the neighbouring tile is passable
      if ((collision & 4) != 0) {
         // Here a tile counts as open unless it is -1, code 8 on surface 0 or code 9 on surface 2.
         // If the top tile of the blocked column is closed, posY moves by the unused part of the
         // step (speed minus the x distance actually moved), for example 8 - 3 = 5. If only the
         // bottom tile is closed, posY moves the other way. Both results are capped.
         tileCode = this.stage.map.attributes.cells[fromY * this.stage.map.columns + fromX];
         if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
            tileCode = this.stage.map.attributes.cells[toY * this.stage.map.columns + fromX];
            if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
               ;
            } else {
               this.posY += this.speed - Math.abs(this.posX - this.prevX);
               this.posY = Math.min(toY * this.stage.map.tileHeight - this.hitBox[1] + 1, this.posY);
               return;
            }
         } else {
            this.posY -= this.speed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((fromY + 1) * this.stage.map.tileHeight - this.hitBox[3] - 1, this.posY);
            return;
         }
      }

      // Same corner handling for a block on the right, checking the top and bottom tiles of column
      // toX.
      if ((collision & 8) != 0) {
         tileCode = this.stage.map.attributes.cells[fromY * this.stage.map.columns + toX];
         if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
            tileCode = this.stage.map.attributes.cells[toY * this.stage.map.columns + toX];
            if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
               ;
            } else {
               this.posY += this.speed - Math.abs(this.posX - this.prevX);
               this.posY = Math.min(toY * this.stage.map.tileHeight - this.hitBox[1] + 1, this.posY);
               return;
            }
         } else {
            this.posY -= this.speed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((fromY + 1) * this.stage.map.tileHeight - this.hitBox[3] - 1, this.posY);
            return;
         }
      }

      // For a block on top, checks the left and right tiles of row fromY and shifts posX by speed
      // minus the y distance moved. Each branch returns, so at most one side slides per tick.
      if ((collision & 1) != 0) {
         tileCode = this.stage.map.attributes.cells[fromY * this.stage.map.columns + fromX];
         if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
            tileCode = this.stage.map.attributes.cells[fromY * this.stage.map.columns + toX];
            if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
               ;
            } else {
               this.posX += this.speed - Math.abs(this.posY - this.prevY);
               this.posX = Math.min(this.posX, toX * this.stage.map.tileWidth - this.hitBox[0] + 1);
               return;
            }
         } else {
            this.posX -= this.speed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (fromX + 1) * this.stage.map.tileWidth - this.hitBox[2] - 1);
            return;
         }
      }

      // Same handling for a block below, checking the left and right tiles of row toY.
      if ((collision & 2) != 0) {
         tileCode = this.stage.map.attributes.cells[toY * this.stage.map.columns + fromX];
         if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
            tileCode = this.stage.map.attributes.cells[toY * this.stage.map.columns + toX];
            if (tileCode != -1 && (this.surface != 0 || tileCode != 8) && (this.surface != 2 || tileCode != 9)) {
               ;
            } else {
               this.posX += this.speed - Math.abs(this.posY - this.prevY);
               this.posX = Math.min(this.posX, toX * this.stage.map.tileWidth - this.hitBox[0] + 1);
               return;
            }
         } else {
            this.posX -= this.speed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (fromX + 1) * this.stage.map.tileWidth - this.hitBox[2] - 1);
            return;
         }
      }

   }

   /**
    * Flag numbers are bit positions. 0, 1, 6 and 7 write their fields, and 2 and 3 go through
    * setEnabled and setActive, so they may fire events. Any other number sets or clears bit 1 <<
    * flag in flags, for example 10 for 1024.
    */
   public void setFlag(int flag, boolean value) {
      if (flag == 0) {
         this.flipX = value;
      } else if (flag == 1) {
         this.flipY = value;
      } else if (flag == 2) {
         this.setEnabled(value);
      } else if (flag == 3) {
         this.setActive(value);
      } else if (flag == 6) {
         this.bounce = value;
      } else if (flag == 7) {
         this.absolutePos = value;
      } else if (value) {
         this.flags |= 1 << flag;
      } else {
         this.flags &= ~(1 << flag);
      }

   }

   /**
    * Mirrors setFlag: numbers 0 to 3, 6 and 7 read the fields rather than the bits in flags.
    */
   public boolean getFlag(int flag) {
      if (flag == 0) {
         return this.flipX;
      } else if (flag == 1) {
         return this.flipY;
      } else if (flag == 2) {
         return this.enabled;
      } else if (flag == 3) {
         return this.active;
      } else if (flag == 6) {
         return this.bounce;
      } else if (flag == 7) {
         return this.absolutePos;
      } else {
         return (this.flags & 1 << flag) != 0;
      }
   }

   /**
    * Writing enabled and active directly fires no events. onEndTrigger is not used.
    */
   public void reset(int anim, boolean force, boolean bounce, boolean loop, boolean onEndTrigger, int x, int y) {
      // Position and state are written after setAnim, so the sprite restarts the given animation
      // where it is placed.
      this.setAnim(anim, force);
      this.bounce = bounce;
      this.loop = loop;
      this.posX = x;
      this.posY = y;
      this.enabled = true;
      this.active = true;
   }
}
