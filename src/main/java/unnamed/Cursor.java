/*
 * Runs the player's cursor, which rides along the closed outline in track and can draw a route of
 * corner points into its interior. Each tick, update reads the key bits, counts down any timed
 * command, pulls back a route while fleeing, and calls move. move slides the cursor along track
 * segments, starts, extends or backtracks the route, and checks hits. When the route reaches the
 * outline again, buildOutline makes the new outline and the claimed area is scored. The cursor
 * sprites live in GameScene.unitGroups[1], and score, map and progress live in App.game. track
 * must be set before update moves the cursor.
 */
package unnamed;

import app.App;

public final class Cursor {
    /**
     * Pixels moved per key step; commands 1 and 2 change it by two in update, so 3 becomes 5 or 1.
     */
    public static byte baseSpeed = 3;
    /**
     * Current outline segment, running from point trackSegment to trackSegment + 1; it wraps
     * within 0 to track.pointCount - 2.
     */
    public short trackSegment;
    /**
     * Outline segments where the route left the outline (startIndex) and where it rejoined it
     * (endIndex); buildOutline walks the outline between them.
     */
    private short endIndex, startIndex;
    /**
     * Coordinate offset in route.coords of the cursor's own point, two shorts per point; it is 0
     * while the cursor rides the outline.
     */
    public int index;
    /**
     * Animation speed handed to the cursor sprite: 2 by default, 1 under command 1, 3 under
     * command 2.
     */
    private int ticksPerStep;
    public byte command = 0;
    /**
     * Ticks left for the current command; when update counts it down to zero, setCommand(0, 0)
     * restores the defaults.
     */
    public int timer;
    /**
     * finished is set by die and makes update wait for the death animation; extending means a
     * route is being drawn off the outline; fleeing stops drawing, and while extending it makes
     * update pull the route back.
     */
    public boolean finished, fleeing, extending;
    /**
     * Closed outline the cursor rides; on capture it is replaced by the new outline, which is also
     * stored in App.game.map.
     */
    public ShortPolyline track;
    /**
     * Point 0 is where the route starts on the outline; later points are the corners of the line
     * being drawn, ending at the cursor.
     */
    public ShortPolyline route = new ShortPolyline();
    public byte lives;
    /**
     * Index returned by spawn for the cursor sprite in unit group 1; setCommand and update read
     * its actor through it.
     */
    private int spriteId;

    public Cursor() {}

    /**
     * Keeps only the route's first point, so the cursor returns to where its last route started,
     * and clears any command.
     */
    public final void reset() {
        route.pointCount = 1;
        ticksPerStep = 2;
        index = 0;
        command = 0;
        timer = 0;
        finished = false;
        extending = false;
        // Group 1 is emptied first so that the two spawns below are the only cursor sprites.
        GameScene.unitGroups[1].clear();
        spriteId  = GameScene.unitGroups[1].spawn(GameScene.loader, 0, 1, route.coords[0], route.coords[1], 0, 10, ticksPerStep);
                    GameScene.unitGroups[1].spawn(GameScene.loader, 1, 3, route.coords[0], route.coords[1], 0, 0, 1);
        fleeing = false;
        // fleeing is cleared just above so that setFleeing sees a change and always sets the
        // sprite animation, even in control mode 2, where the value is then forced to false.
        setFleeing (true);
    }

    /**
     * Starts the death animation and sets finished; update then waits for that animation before it
     * takes a life or resets.
     */
    public final void die() {
        GameScene.unitGroups[1].setAnimation(0, GameScene.loader, 20, 16, 0, 2);
        GameScene.unitGroups[1].actors[1].state = 1;
        finished = true;
    }

    /**
     * Command 1 raises and command 2 lowers speed by two in update until timer runs out. Command 4
     * adds a life, capped at 9, and clears the command at once. Other values only store command and
     * timer.
     */
    public final void setCommand (byte command, int time) {
        this.command = command;
        this.timer = time;
        switch (command) {
            case 0:
                // Command 0 is the plain state: normal sprite speed and no countdown.
                ticksPerStep = 2;
                timer = 0;
            break;
            case 1:
                ticksPerStep = 1;
            break;
            case 2:
                ticksPerStep = 3;
            break;
            case 4:
                // Command 4 acts at once, so it leaves nothing for update to count down.
                if (lives < 9) App.game.livesText = "x" + (++lives);
                this.command = 0;
                timer = 0;
            break;
        }
        // Command 4 leaves ticksPerStep as it was, so the sprite keeps its previous value.
        GameScene.unitGroups[1].actors [spriteId].ticksPerStep = (byte) ticksPerStep;
    }

    public final short getX() {
        return route.coords[index];
    }

    public final short getY() {
        return route.coords[index+1];
    }

    /**
     * Overwrites the cursor's current route point; while not extending this is point 0, the start
     * of the next route.
     */
    private void setPoint (int x, int y) {
        route.coords[index] = (short)x;
        route.coords[index+1] = (short)y;
    }

    /**
     * Moves the cursor by (dx, dy); update only ever passes one nonzero component. It slides along
     * the outline, else starts, extends or backtracks a route, else snaps round a nearby corner,
     * then checks hits and capture.
     */
    private void move(int dx, int dy) {
        int x = route.coords[index], y = route.coords[index+1];
        // The start point is kept so each later stage can tell whether an earlier stage moved the
        // cursor.
        int ox = x, oy = y;
        int p;

        // A route may start only when not fleeing, not already drawing, and when the point one
        // unit ahead in the move direction lies inside the outline.
        boolean draw = (this.fleeing || this.extending) ? false : track.containsPoint(x + App.sign(dx), y + App.sign(dy));

        if (!extending) {
            int steps = 2;
            // Two tries at most: when clamping stops the cursor at a segment end, trackSegment
            // steps to the neighbouring segment and the move is retried there. trackSegment wraps
            // between 0 and track.pointCount - 2.
            while (steps != 0) {
                // The move is limited to the coordinates of the current segment's two ends, so
                // pushing across the segment leaves the position unchanged.
                x = App.clamp(x + dx, track.coords[(p = (trackSegment << 1))], track.coords[2+p]);
                y = App.clamp(y + dy, track.coords[1+p], track.coords[3+p]);
                if (x != ox || y != oy) break;    
                else {
                    // Stopped at the segment's start, the cursor switches to the previous segment;
                    // stopped at its end, it switches to the next; stopped mid-segment, it gives
                    // up.
                    if (x == track.coords[(p = (trackSegment << 1))] && y == track.coords[1+p]) {
                        if (--trackSegment < 0) trackSegment = (short)(track.pointCount - 2);
                    } else if (x == track.coords[2+p] && y == track.coords[3+p]) {
                        if (++trackSegment > track.pointCount - 2) trackSegment = 0;
                    } else break;
                }
                steps--;
            }
            setPoint(x, y);
        }

        // Reached when sliding did not move the cursor; while extending the slide is skipped, so
        // every unfleeing drawing move comes here.
        if (x == ox && y == oy && !fleeing) {
            if (extending) {
                short px = route.coords[index - 2];
                short py = route.coords[index - 1];
                // A move across the last route segment adds a new corner. Example: previous corner
                // (10,20) and cursor (10,26) with dx 3 add (13,26).
                if ((px == x && dx != 0) || (py == y && dy != 0)) {
                    route.addPoint(x += dx, y += dy);
                    index += 2;
                } else {
                    // A move along the last segment stretches or shrinks it; landing on the
                    // previous corner drops the current point, so backtracking undoes the route.
                    x += dx;
                    y += dy;
                    if (x == px && y == py) {
                        // Back to the start point alone, drawing ends and, outside control mode 1,
                        // the cursor is set to flee again.
                        if (--route.pointCount == 1) {
                            extending = false;
                            if (App.controlMode != 1) setFleeing(true);
                        }
                        index -= 2;
                    } else setPoint(x, y);
                }
            
            } else if (draw) {
                // Starts a route: the point just off the outline becomes the second route point.
                route.addPoint(x += dx, y += dy);
                index += 2;
                extending = true;
                App.playSound(3);
                setFleeing(false);
                // Track segment the route leaves from; buildOutline walks the track from here.
                startIndex = trackSegment;
                // The random bound shrinks as the enemy level rises: level 4 gives App.random(6).
                if (App.random(8 - (App.game.enemy.level >> 1)) == 0) App.game.enemy.moveToRandomTarget();
            }
        }

        // Corner assist: a move that is still blocked turns the cursor toward a segment end, up to
        // 7 pixels away, from which the outline continues in the pressed direction.
        if (!extending && x == ox && y == oy) {
            int steps = 2;
            while (steps != 0) {
            
                p = (trackSegment << 1);
               
                short aX = track.coords[p], aY = track.coords[p+1], bX = track.coords[p+2], bY = track.coords[p+3];
                // The gap is measured as |(aX - x) + (aY - y)|, which is the distance along a
                // segment where only one coordinate differs.
                int distA = Math.abs(aX - x + (aY - y)), distB = Math.abs(bX - x + (bY - y));
                int m = 0;
                int n = 2;
                while (n != 0) {
                
                    // Only an end that is 1 to 7 pixels away can be taken; the cursor already
                    // standing on it does not count.
                    if ((n == 2 ? distA : distB) != 0 && (n == 2 ? distA : distB) <= 7) {
                    
                        short px, py;
                        int offs;
                        if (n == 2) {
                            px = aX;
                            py = aY;
                            // offs is the offset of the point beyond this end, wrapping to point
                            // pointCount - 2 for segment 0 and to point 1 for the last segment,
                            // the same wrap that buildOutline uses.
                            offs = (trackSegment != 0) ? (p-2) : (track.pointCount - 2) << 1; 
                        } else {
                            px = bX;
                            py = bY;
                            offs = (trackSegment != track.pointCount - 2) ? ((p) + 4) : 2;
                        }
                        
                        // That end qualifies when the outline beyond it runs in the pressed
                        // direction on both axes; bit 2 marks end A and bit 1 marks end B.
                        if (App.sign(dx) == App.sign(track.coords[offs] - px) && App.sign(dy) == App.sign(track.coords[1+offs] - py))
                        {
                            m |= n;
                        }
                    }
                n--;
                }
                if (m != 0) {
                    int speed = Math.abs(dx + dy);
                    short px, py;
                    // If both ends qualify, the nearer one wins; equal gaps pick end B.
                    if (m == 2 || (m == 3 && distA < distB)) {
                        px = aX;
                        py = aY;
                    } else {
                        px = bX;
                        py = bY;
                    }
                    // With one move component zero, speed is the move length, so the cursor
                    // advances toward the chosen corner by that step through App.approach.
                    setPoint(x = App.approach(x, px, speed), y = App.approach(y, py, speed));
                }

                // Still stuck on an end, the cursor moves to the neighbouring segment and the
                // corner search runs once more.
                if (x == ox && y == oy) {
                    if (x == track.coords[p] && y == track.coords[1+p]) {
                        if (--trackSegment < 0) trackSegment = (short)(track.pointCount - 2);
                    } else if (x == track.coords[2+p] && y == track.coords[3+p]) {
                        if (++trackSegment > track.pointCount - 2) trackSegment = 0;
                    } else break;
                } else break;
                steps--;
            }
        }

        if (extending && !fleeing && (x != ox || y != oy)) {
            // Crossing any route segment except the last two, which touch the moving end, kills
            // the cursor.
            if ((p = route.findEdgeHit (ox, oy, x, y, 1)) != -1) {
                if (p < route.pointCount - 3) {
                    die();
                    return;
                }
            }
            Actor actor;
            short[] hit;
            // Live group 0 actors of kind 40 or more block the cursor with the box in cells[0],
            // taken relative to the position shifted down 8 bits. Touching any such box ends the
            // move here.
            for (int a = GameScene.unitGroups[0].count - 1; a >= 0; a--) {
                if ((actor = GameScene.unitGroups[0].actors[a]).state == 2 && actor.kind >= 40) {
                    hit = actor.frameSet.frames[actor.frame].cells[0];
                    if (hit != null) {
                        int left = (actor.xPos >> 8) + hit[0];
                        int top = (actor.yPos >> 8) + hit[1];
                        int right = (actor.xPos >> 8) + hit[2];
                        int bottom = (actor.yPos >> 8) + hit[3];
                        if (x < left || x > right || y < top || y > bottom) continue;
                        switch (actor.kind) {
                            case 40: 
                                // Kind 40 pushes the cursor back one step, dropping the current
                                // point if that puts it on the previous corner.
                                int px = x - dx;
                                int py = y - dy;
                                if (route.pointCount > 1 && px == route.coords [index-2] && py == route.coords [index-1]) {
                                    if (--route.pointCount == 1) extending = false;
                                    index-=2;
                                }
                                setPoint (px,py);
                                // Passing the current value changes no animation, but it updates
                                // actors[1].state to match extending.
                                setFleeing (fleeing);
                        }
                        return;
                    }
                }
            }

            // The capture test runs from the previous corner to the cursor. With a single route
            // segment, that start is nudged one pixel toward the cursor so the start point on the
            // outline is not a hit: start (50,100) with cursor (50,94) tests from (50,99).
            int px = route.coords[index-2];
            int py = route.coords[index-1];
            if (route.pointCount == 2) {
                if (x == px) py += (y > py ? 1 : -1);
                else px += (x > px ? 1 : -1);
            }
            
            if ((p = track.findEdgeHit (px, py, x, y, 1)) != -1) {
                // The cursor snaps to the crossing point, and the crossed segment becomes
                // endIndex.
                setPoint (x = track.hitX, y = track.hitY);
                endIndex = (short)p;
                ShortPolyline newMap = new ShortPolyline();
                // The outline is first walked forward. When enemy kind 3 has lift or is outside
                // the outline, the other side is taken if this one is under half the old area.
                // Otherwise the side holding the enemy sprite is kept.
                buildOutline(newMap, 1);
                actor = GameScene.unitGroups[3].actors [App.game.enemy.spriteIndex];
                if (App.game.enemy.kind == 3 && (App.game.enemy.lift > 0 || !track.containsPoint (actor.xPos >> 8, actor.yPos >> 8))) {
                    if (newMap.area() < App.game.area >> 1) buildOutline(newMap, -1);
                } else if (!newMap.containsPoint (actor.xPos >> 8, actor.yPos >> 8)) buildOutline(newMap, -1);
                App.game.map = track = newMap;

                int area = track.area();
                int bonusScore = 0;
                // gain is the percent of fullArea removed; fullArea must be at least 100.
                // Example: fullArea 10000 and area 8000 down to 7000 give gain 10 and fillScore
                // (10 + 5) * 10 = 150.
                int gain = (App.game.area - area) / (App.game.fullArea / 100);
                int fillScore = (10 + (gain >> 1)) * gain;
                // A capture that gains under one percent still scores 5.
                if (fillScore == 0) fillScore = 5;

                if (gain > 0) App.game.addLabel (getX(), getY(), "+" + gain + '%', 20, 3);

                App.game.area = area;
                // Example: fullArea 10000 and area 7000 give percent 30.
                App.game.percent = (App.game.fullArea - App.game.area) / (App.game.fullArea / 100);
                App.game.progressText = App.game.percent + "%";
                // Claiming 60 percent sets difficulty 1, and 75 percent sets difficulty 0.
                if (App.game.percent >= 75) {
                    if (App.game.enemy.difficulty != 0) App.game.enemy.setDifficulty(0);
                } else if (App.game.percent >= 60) {
                    if (App.game.enemy.difficulty != 1) App.game.enemy.setDifficulty(1);
                }

                // Each live actor of kind above 20 that is now outside the outline is moved to
                // (0,0). Kind 21 scores 200, 54 scores 100 and then shares the resolveChoice of
                // kinds 50 to 53, 40 scores 50 and 41 scores 150.
                for (int group = GameScene.unitGroups.length-1; group >= 0; group--) {
                    for (int a = GameScene.unitGroups[group].actors.length - 1; a >= 0; a--) {
                        actor = GameScene.unitGroups[group].actors[a];
                        if (actor.state == 2 && actor.kind > 20 && !track.containsPoint(actor.xPos >> 8, actor.yPos >> 8)) {
                            GameScene.unitGroups[group].setPosition(a, 0, 0);
                            int frame = -1;
                            int points = 0;
                            switch (actor.kind) {
                                case 21:
                                    points += 200;
                                    frame = 20;
                                    App.game.enemy.activeCount--;
                                break;
                                case 54:
                                    points += 100;
                                case 50: case 51: case 52: case 53:
                                    App.game.resolveChoice (true);
                                break;
                                case 40:
                                    points += 50;
                                    frame = 30;
                                break;
                                case 41:
                                    App.game.setOnBonus(false);
                                    points += 150;
                                break;
                            }
                            if (frame != -1) GameScene.unitGroups[group].setAnimation(a, GameScene.loader, frame, 0, 0, 2);
                            if (points != 0) {
                                App.game.addLabel(actor.xPos >> 8, actor.yPos >> 8, String.valueOf (points), 20, 3);
                                bonusScore += points;
                            }
                        }
                    }
                }
            
                App.game.addScore (bonusScore + fillScore);
                App.game.updateTarget(true);
                // Drawing ends, and the capture point becomes the sole route point and the start
                // of the next route.
                extending = false;
                App.playSound(4);
                setFleeing(true);

                route.pointCount = 0;
                route.addPoint(x, y);
                index = 0;
                trackSegment = track.hitPoint(x, y);
                App.game.loadLevelAssets(true, false);
                App.game.drawWorld(true, false);
            }
        }
    }

    // Builds the closed outline formed by the drawn route and the track between its two ends, walking the track in the given direction.
    private void buildOutline (ShortPolyline out, int direction) {
        short startIndex, endIndex, id;
        int n, m;
        // Direction 1 goes from route point 0 along the outline from startIndex to endIndex, then
        // back down the route; direction -1 swaps the ends.
        if (direction == 1) {
            startIndex = this.startIndex;
            endIndex = this.endIndex;
            n = 0;
            m = route.pointCount - 1;
        } else {
            startIndex = this.endIndex;
            endIndex = this.startIndex;
            n = route.pointCount - 1;
            m = 0;
        }
        out.reset();
        out.addPoint (route.coords[n << 1], route.coords [(n << 1) + 1]);
        id = startIndex;
        int p = id << 1;
        int q = m << 1;
        // When both ends lie on one segment, the walk would add nothing. run forces at least one
        // step when the other route end is not between the first point and the segment's far end.
        boolean run = !ShortPolyline.isInRect(route.coords[q], route.coords [q+1], out.coords [0], out.coords [1], track.coords[2+p], track.coords[3+p]);
        while (id != endIndex || run) {
            run = false;
            // The outline's last point index maps to 0, so the walk wraps past the closing point.
            if (++id == track.pointCount - 1) {
                id = 0;
                p = 0;
            } else p += 2;
            out.addPoint(track.coords [p], track.coords [p+1]);
        }
        int steps = Math.abs(m - n);
        q = m << 1;
        // Route points are then added from end m back toward n, stepping by two shorts against the
        // walk direction.
        int stride = direction * -2;
        out.addPoint(route.coords[q], route.coords [q+1]);
        steps--;
        int p2 = q + stride;
        if (out.pointCount > 1) {
            p = ((out.pointCount - 1) << 1);
            boolean m1 = (out.coords[p] == out.coords[p-2]);
            boolean m2 = (out.coords[p] == route.coords[p2]);
            // m1 == m2 marks a point lying on a straight run with its neighbours, so it is
            // overwritten instead of kept as a corner.
            if (m1 == m2) {
                out.coords[p] = route.coords [p2];
                out.coords[p+1] = route.coords [p2+1];
                steps--;
                p2 += stride;
            }
        }
        while (steps > 0) {
            out.addPoint(route.coords [p2], route.coords [p2+1]);
            steps--;
            p2 += stride;
        }
        // The same straight-run check is made at the join between the route's far end and the
        // outline's first point.
        if (steps >= 0) {
            boolean m1 = out.coords[0] == out.coords[2];
            boolean m2 = (route.coords[p2] == route.coords[p2-stride]);
            if (m1 == m2) {
                out.coords[0] = route.coords [p2-stride];
                out.coords[1] = route.coords [p2-stride+1];
            } else out.addPoint(route.coords [p2], route.coords [p2+1]);
        }
        p = out.pointCount - 1 << 1;
        boolean m1 = out.coords[0] == out.coords[2];
        boolean m2 = out.coords[p] == out.coords[p-2];
        // When the runs at both ends of the outline line up, the first point takes the second-last
        // point and the last point is dropped, merging the runs at the seam.
        if (m1 == m2) {
            out.coords[0] = out.coords [p-2];
            out.coords[1] = out.coords [p-1];
            out.pointCount--;
        }
    }

    /**
     * In control mode 2 fleeing is forced off. In mode 1 fleeing follows whether the 0x1010 keys
     * are released. The sprite frame changes only on a change, while actors[1].state always
     * follows extending.
     */
    public final void setFleeing (boolean value) {
        if (value != fleeing) {
            if (App.controlMode == 2) value = false;
            fleeing = value;
            if (App.controlMode == 1) fleeing = (GameCore.core.keys & 0x1010) == 0;
            GameScene.unitGroups[1].setAnimation (0, GameScene.loader, fleeing ? 1 : 2, 0, 0, ticksPerStep);
        }
        if (!extending) GameScene.unitGroups[1].actors[1].state = 2;
        else GameScene.unitGroups[1].actors[1].state = 1;
    }

    /**
     * Scratch box filled by Geometry.computeBounds during update's hit checks; it is static, so
     * all cursors share it.
     */
    private static short[] bounds = new short[4];

    public final void update() {
        // While finished, update waits until the sprite's state is no longer 2. Kind 0 then takes
        // a life and, if any remain, restarts at route point 0 with animation 21. Kind 11 calls
        // reset.
        if (finished) {
            Actor actor = GameScene.unitGroups[1].actors[spriteId];
            if (lives != 0 && actor.state != 2) {
                if (actor.kind == 0) {
                    if (--lives != 0) {
                        index = 0;
                        GameScene.unitGroups [1].setPosition (0, route.coords[0], route.coords[1]);
                        GameScene.unitGroups[1].setAnimation(0, GameScene.loader, 21, 16, 11, 2);
                    }
                    App.game.livesText = "x" + lives;
                } else if (actor.kind == 11) reset();
            }
            return;
        }

        int keys = GameCore.core.keys;

        // When the timer expires, setCommand(0, 0) restores normal speed.
        if (timer > 0 && --timer == 0) setCommand((byte)0, 0);
        
        // Example: baseSpeed 3 gives 5 under command 1 and 1 under command 2.
        int speed = baseSpeed;
        if (command == 1) speed += 2;
        if (command == 2) speed -= 2;
        int vertical = 0;

        // Outside control mode 1, the 0x1010 bits toggle fleeing and are then cleared, so a held
        // key toggles only once. In mode 1 the cursor flees only while those bits are clear.
        if ((keys & 0x1010) != 0) {
            if (App.controlMode != 1) {
                setFleeing (!fleeing);
                GameCore.core.keys &= ~0x1010;
            } else if (fleeing) setFleeing(false);
        } else {
            if (App.controlMode == 1 && !fleeing) setFleeing(true);
        }

        // Fleeing while drawing pulls the route's end back toward the previous corner by twice the
        // speed each tick, dropping the point once the gap is no larger. Example: speed 3 turns a
        // gap of 10 into 4, then drops the point.
        if (fleeing && extending) {
            int a;
            if ((a = App.sign(route.coords[index-2] - route.coords[index])) != 0) {
                if (Math.abs(route.coords[index-2] - route.coords[index]) > speed << 1) route.coords[index] += (speed << 1) * a;
                else {
                    route.pointCount--;
                    index-=2;
                }
            } else {
                a = App.sign(route.coords[index-1] - route.coords[index+1]);
                if (Math.abs(route.coords[index-1] - route.coords[index+1]) > speed << 1) route.coords[index+1] += (speed << 1) * a;
                else {
                    route.pointCount--;
                    index-=2;
                }
            }
            // Once fully pulled back, the cursor is on the outline again.
            if (route.pointCount == 1) {
                extending = false;
                setFleeing(true);
            }
        } else {
            // A vertical key takes precedence; a horizontal key also acts when no vertical key
            // moved the cursor, or while fleeing.
            if ((keys & 0x101) != 0) {
                move (0, -speed);
                vertical = 1;
            } else if ((keys & 0x202) != 0) {
                move (0, speed);
                vertical = 1;
            }
            if (vertical == 0 || fleeing) {
                if ((keys & 0x404) != 0) {
                    move (-speed, 0);
                } else if ((keys & 0x808) != 0) {
                    move (speed, 0);
                }
            }
        }

        // Both cursor sprites follow the cursor's current point.
        GameScene.unitGroups [1].setPosition (0, route.coords[index], route.coords[index + 1]);
        GameScene.unitGroups [1].setPosition (1, route.coords[index], route.coords[index + 1]);

        // While drawing, live actors of kind 20 to 39 in groups 3 and 2 whose cells[1] boxes touch
        // the route kill the cursor. Kind 21 is also removed when the enemy's kind is 5.
        if (extending) for (int group = 3; group >= 2; group--) {
            Actor actor;
            for (int a = (GameScene.unitGroups [group].count-1); a >= 0; a--) {
                int ox = (actor = GameScene.unitGroups[group].actors[a]).xPos >> 8;
                int oy = actor.yPos >> 8;
                short[] hit;
                if (actor.state == 2) if ((hit = actor.frameSet.frames[actor.frame].cells[1]) != null) for (int b = hit.length - 4; b >= 0; b-=4) {
                    Geometry.computeBounds(hit, b, ox, oy, actor.direction, bounds);
                    if (actor.kind < 40 && actor.kind >= 20 && route.findEdgeHit (bounds[0], bounds[1], bounds[2], bounds[3], 2) != -1) {
                        if (actor.kind == 21 && App.game.enemy.kind == 5) {
                            GameScene.unitGroups[group].setPosition(a, 0, 0);
                            GameScene.unitGroups[group].setAnimation(a, GameScene.loader, 22, 0, 27, 2);
                            App.game.enemy.activeCount--;
                        }
                        die();
                        return;
                    }
                }
            }
        }
    }
}
