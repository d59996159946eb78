/*
 * Holds the position, motion and animation frame of one small sprite that is updated once per
 * tick. spawn or spawnAt sets its position, speed and sway, move advances it, and animateByKind or
 * cycleFrame steps its frame. The posX, posY, frame, state and enabled fields are package-visible
 * so that other code can read them.
 */
import java.util.Random;

public final class Particle {
    private static Random random = new Random();
    private int amplitude;
    int posX;
    private int speed;
    private int direction;
    private int offset;
    int posY;
    int frame;
    int state;
    int enabled;
    private int kind;

    /**
     * Masking the sign bit keeps nextInt non-negative before the modulo, so the result is 0 to
     * bound-1, and randomBelow(1) is always 0.
     */
    private static int randomBelow(int bound) {
        return (random.nextInt() & 2147483647) % bound;
    }

    /**
     * In state 0 the offset falls until it passes -amplitude, and in state 1 it climbs until it
     * passes amplitude, so posX swings from side to side. State 2, set by spawnAt, matches neither
     * branch, so the offset stays fixed and the particle drifts steadily. Example with amplitude 2
     * and direction 0: posX moves -2, -1, 0, +1, +2, then state turns 1.
     */
    public final void move() {
        if (this.direction == 0) {
            this.posX -= this.offset;
        } else {
            this.posX += this.offset;
        }

        if (this.state == 0) {
            --this.offset;
            if (this.offset < -this.amplitude) {
                this.state = 1;
            }
        } else if (this.state == 1) {
            ++this.offset;
            if (this.offset > this.amplitude) {
                this.state = 0;
            }
        }

        this.posY += this.speed;
    }

    /**
     * Kind 0 starts 0 to 7 pixels above y 0 and falls 4 per tick with amplitude 2 to 5. Any other
     * kind starts at y 300 and rises 3 per tick with amplitude 2.
     */
    public final void spawn(int x, int kind) {
        this.posX = x;
        if (kind == 0) {
            this.speed = 4;
            this.amplitude = randomBelow(4) + 2;
            this.posY = -randomBelow(8);
        } else {
            this.speed = -3;
            this.amplitude = randomBelow(1) + 2;
            this.posY = 300;
        }

        this.direction = randomBelow(2);
        this.offset = this.amplitude;
        this.state = 0;
        this.enabled = 1;
    }

    public final void animateByKind() {
        ++this.frame;
        if (this.kind == 0) {
            if (this.frame > 3) {
                this.frame = 0;
            }
        } else if (this.kind == 1) {
            if (this.frame > 7) {
                this.frame = 4;
            }
        } else if (this.frame > 11) {
            this.frame = 8;
        }

    }

    public final void cycleFrame() {
        ++this.frame;
        if (this.frame > 3) {
            this.frame = 0;
        }

    }

    public final void spawnAt(int x, int y, int direction) {
        this.posX = x;
        this.posY = y;
        if (direction == 0) {
            this.speed = 5;
            this.amplitude = randomBelow(6) + 3;
        } else {
            this.speed = 5;
            this.amplitude = randomBelow(4) + 1;
        }

        this.direction = direction;
        this.offset = this.amplitude;
        // A roll of 0 to 9 gives kind 1 for 0-5, kind 0 for 6-7 and kind 2 for 8-9. The starting
        // frame is a random one within that kind's block of four, the same block animateByKind
        // cycles through.
        this.kind = randomBelow(10);
        if (this.kind < 6) {
            this.kind = 1;
        } else if (this.kind < 8) {
            this.kind = 0;
        } else {
            this.kind = 2;
        }

        if (this.kind == 0) {
            this.frame = randomBelow(4);
        } else if (this.kind == 1) {
            this.frame = randomBelow(4) + 4;
        } else {
            this.frame = randomBelow(4) + 8;
        }

        this.state = 2;
        this.enabled = 1;
    }
}
