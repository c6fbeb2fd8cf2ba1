/*
 * Runs a five-dice game for one to eight human and computer players on a MIDP canvas, keeping all
 * game, menu and animation state in static fields. Play is a state machine: handleKey() reacts to
 * keys, update() advances timers, animations and computer turns each time it is called, and
 * paintMain() draws whichever screen the current state selects. setState() does each state's entry
 * work, and pendingAction names the state that update() enters once delayTimer runs out. A turn
 * goes from the turn overview (0) to the roll screen (1), through rolling (2) and back, until a
 * cell is committed; state 6 then hands over to the next seat, and the thirteenth round ends in
 * state 5. Computer turns rate every open cell in computeOptions() and hold or reroll dice from
 * that rating. setScreenSize() must come before initGame(), which must come before startNewGame(),
 * and savedNames must be filled by loadState() or the names menu before a game starts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceGame{
    /**
     * Copied from Screen's static fields by initGame(). They are null until then, which is why
     * stopMusic() and restartRound() test sound before using it.
     */
    static private ScoreBoard scores;
    static private Board board;
    static private Localizer strings;
    static private SoundPlayer sound;
    static private Menu menu;

    /**
     * Shared generator for dice, jitter velocities, avatars and the spinner. nextInt() % n lies in
     * -(n-1)..n-1, so callers that need a non-negative value wrap it in Math.abs, while velocities
     * use the signed value and so range over -3..3.
     */
    private static Random random = new Random();

    //drawing area values
    static private int screenWidth, screenHeight;

    public static int scale = 100;

    /**
     * musicId is the handle returned by sound.load(). musicState 1 means a fade countdown is
     * running: update() decrements fadeTimer and, at zero, stops the player, clears musicState and
     * starts the tune.
     */
    static private int musicId;
    static private byte musicState = 0;
    static private byte fadeTimer;

    static private int subtotal;

    /**
     * state selects the branch in handleKey(), update() and paintMain(): 0 turn overview, 1 roll
     * screen waiting for a choice, 2 dice rolling, 5 game over, 6 pause after a cell is filled, 7
     * score sheet, 8 start-order spinner. stage is only set through setStage().
     */
    static private int stage, state;
    /**
     * The state to enter next, or -1 for none. Outside states 0, 5 and 7, update() counts
     * delayTimer down and then enters it. The value 9 is a marker that makes Fire on the score
     * sheet show the final result instead.
     */
    static private int pendingAction;

    //rests delay of states
    static private int delayTimer;

    //delay between the steps of an ai turn
    static private int rollTimer;

    /**
     * rollStep tracks a computer roll inside tickRoll(): -1 means choose a target, 0-4 means set
     * the hold of that die next, 5 means this roll's holds are done. bestPick is the cell chosen
     * by chooseBestCell().
     */
    static private int rollStep, bestPick;

    //scoreboard
    static private int[][] scoreSheet;
    /**
     * Completed rounds. update() ends the game when this reaches 13, which is the number of cells,
     * and each turn fills one of them.
     */
    static private int round;

    /**
     * 0 hides tooltips, because update() then pins messageTimer at -100 on every tick. Menu item
     * 59 toggles it and saveState() stores it.
     */
    static private byte tipsOn;
    /**
     * Humans and computers. handleMenuInput() keeps humans in 1..8 and the sum at most 8. Player
     * ids below playerCount are humans and the rest are computers.
     */
    static private int playerCount = 1,
                aiCount = 1;

    /**
     * Maps a seat (turn position) to a player id. startNewGame() sets the identity mapping and the
     * spinner in update() rotates it. Name and face lookups go through it, while scoreSheet,
     * totals and the last-move tables are indexed by seat.
     */
    static private int[] playerOrder;

    /**
     * Face frame per player id, in 1..7 after startNewGame(). Humans are drawn with frame 0
     * instead.
     */
    static private int[] avatarIds;

    //splash screen timer
    static private int spinTimer,
                spinIndex,
                winnerIndex,
                hoverIndex;

    //directional key navigation structure, one target per byte: left, right, up, down
    static private int[] navTable = {235209729, 285605890, 403112195, 403177988, 403243776, 657670, 17433863, 34276872,
            51054345, 67831813, 84675339, 118622730, 168629519, 202249744, 218109713, 168823826, 252775699, 268504596,
            185798421, 303304726, 320344343, 185995788, 353833741, 370676750, 386077710};

    /**
     * Seats: currentPlayer is the one whose turn it is, and lastPlayer is the seat that moved
     * before, which paintTurn() shades.
     */
    static private int lastPlayer, currentPlayer;

    /**
     * Rolls taken this turn, 0..3. The roll button only acts while this is below 3.
     */
    static private byte rollsTaken;
    /**
     * Face values 1..6 per die; the sprite frame is the face minus one.
     */
    static private byte[] dice;
    static private boolean[] held;

    //dice you are holding
    static private byte[] heldSlots;

    /**
     * Per-die x,y jitter at indices 2i and 2i+1. update() keeps it in 0..7 pixels while rolling,
     * and resetRollState() puts it back to 3,3.
     */
    static private int[] dicePos, diceVel;

    static private byte[] cellState;   // -1 open, 0 used, 1 scores, 2 scores nothing
    /**
     * Points each of the 13 cells would give for the current dice, refilled by scoreRoll(). Cells
     * 8, 9, 10 and 12 are never written there, so they keep the fixed values set in
     * startNewGame().
     */
    static private int[] cellScore;

    /**
     * Index into navTable and the hotspot checks, using the ranges listed in handleKey().
     */
    static private int focusIndex;

    /**
     * yahtzeeFlag means all five dice match after scoreRoll(). jokerAvailable also needs the upper
     * cell for that face to be filled already, and it lets the lower cells accept the roll.
     */
    static private boolean yahtzeeFlag, jokerAvailable;

    /**
     * Human names from settings, one per slot. A slot is null when it was stored with length 0,
     * and the whole array is null after a failed load.
     */
    static private String savedNames[];
    /**
     * Names by player id. startNewGame() copies the humans' names from savedNames and gives each
     * computer the default name that matches its avatar.
     */
    static private String[] playerNames = new String[8];
    static private String[] defaultNames = {"Rolf",  "Kurt", "Ilse",
                      "Mara",  "Lena",  "Bodo",
                      "Timo", "Jens"};
    /**
     * Running score per seat: commitCell() adds each gain, and entering state 5 recomputes it from
     * the sheet, including the upper bonus.
     */
    static private int[] totals = new int[8];
    /**
     * Last filled cell per seat, -1 before the first move. paintTurn() shows it together with
     * lastGainTable's points.
     */
    static private int[] lastCellTable = new int[8];
    static private int[] lastGainTable = new int[8];
    /**
     * Score-sheet navigation: scrollOffset is the first player column shown, cursor the target top
     * row, displayedTop the row currently drawn at the top, and scrollPixels the partial slide
     * between those two.
     */
    static private int scrollOffset, displayedTop, cursor, scrollPixels;
    /**
     * Score-sheet column width. 0 makes paintMain() measure the names again.
     */
    static private int nameWidth;
    /**
     * hotspot is where the focus marker should point, or -1 when nothing is focused, and is set
     * while the roll screen is painted. cursorPos is the marker's animated position, which
     * update() moves toward the hotspot.
     */
    static private int[] hotspot, cursorPos;
    /**
     * Arrow bits for paintFlags(): 1 up, 4 down, 8 left, 2 right.
     */
    static private byte statusFlags;
    /**
     * -1 repaints everything, bit 1 repaints only the dice area, and 0 repaints nothing.
     * paintMain() clears it after drawing.
     */
    static private int redrawFlags;

    //show tooltip timer
    static private int messageTimer;

    /////
    //FONTS
    /////

    static private int fontHighlight, fontLabel;
    /**
     * Font handles from GfxUtil.loadFont(); font 0 is the default one.
     */
    static private int fontTitle;

    /**
     * 1 while a name is being typed. editingSlot then holds the menu item id, 90..97, of the slot
     * being edited.
     */
    static private byte nameEditing = 0;
    static private int editingSlot;

    /////
    //IMAGES
    /////

    public static Image[] headerImages;
    /**
     * Drawn to the right of headerImages[0] wherever the header appears.
     */
    public static Image rightArrow;

    /**
     * Three backdrop layer images. facePos holds x,y for eight faces, bounceOffset an x,y offset
     * per layer, and bounceVel the velocity of layer 0.
     */
    private static Image[] faceImages;

    private static int[] bounceOffset, facePos, bounceVel;

    private static Image topImage;
    private static Sprite facesSprite;
    private static Image diceBack;
    private static Sprite shortButton;
    private static Sprite buttons;
    private static Sprite wideButton;
    /**
     * paintCell() frames cells 0-11 with boxImages[0] and the Yahtzee cell and all sums with
     * boxImages[1].
     */
    private static Image boxImages[] = new Image[2];
    private static Sprite diceBig;
    private static Image selImage;
    private static Sprite arrowSprite;
    private static Image rndImage;
    /**
     * Names used by initScores() to seed the high-score table.
     */
    private static final String[] computerNames = {
    "Rolf", "Kurt", "Ilse",
    "Bodo", "Timo", "Jens",
    "Mara", "Lena", "Pelle",
    "Dora", };

    // key sequences that trigger cheats
    private static final byte[][] sequences = {
    {52, 50, 54, 52, 55, 56, 51, 55, 55},
    {48,50,51,48,52,57,52,53,51,56,48}
    };
    /**
     * Sliding window of the last 11 key codes, oldest first. Its length equals that of the longest
     * sequence, so every sequence can be compared against its tail.
     */
    private static byte[] recentKeys = new byte[11];
    /**
     * Set once any sequence matches. showResult() then skips the high-score check.
     */
    private static byte cheatActivated;

    /**
     * Reset at game start and restart; finishPaint() measures the elapsed time from it.
     */
    static private long stateStartMillis;

    private static byte paintTimerFlag;

    /////
    //MENUES
    /////

    private static byte lastMenuFocus = -1;
    /**
     * menuMode 1 means paintMenuScreen() must rebuild the menu, and splashStep spreads that
     * rebuild over two calls.
     */
    private static byte menuMode = 1;
    private static byte splashStep;

    /**
     * Work table for the computer player: one row per cell. Entries 0-4 are 1 to reroll that die
     * and 0 to keep it, and entry 6 is the cell's rating.
     */
    public static int[][] scoreOptions = new int[13][7];
    /**
     * Starting rating of each open cell before computeOptions() refines it. Filled cells get -99
     * instead.
     */
    public static int[] cellPriority = { 4, 3, 2, 2, 1, 1, 3, 5, 4, 3, 5, 4, 0 };

    /**
     * Localized player prefix as of the last locale check. Names that start with it count as
     * default names, which are rebuilt when the language changes.
     */
    private static String playerPrefix;
    /**
     * Locale seen last, compared in checkNameChange().
     */
    private static String sLocaleOld;

    static private int blinkCounter = 0;
    static public int pauseTicks = 0;
    /**
     * Multi-tap name entry: typedName holds the settled characters and cursorMark the pending
     * letter, or the "|" literal when no letter is pending. pauseTicks counts typingText() calls
     * until the pending letter settles.
     */
    static public String typedName = "", cursorMark = "|";
    /**
     * lastKey and repeatCount decide which letter a repeated key gives. needsReset makes the first
     * typed key clear the name.
     */
    static public int lastKey = 0;
    static public int repeatCount = 0;
    static public boolean needsReset = true;
    /**
     * keyCodes[i] selects the letters in keyLetters[i]. typeKey() treats any other key code as
     * backspace.
     */
    static public int[] keyCodes = { 50, 51, 52, 53, 54, 55, 56, 57 };
    static public String[] keyLetters = { "abcABC", "defDEF", "ghiGHI", "jklJKL",
                        "mnoMNO", "pqrsPQRS", "tuvTUV", "wxyzWXYZ" };

    /**
     * Requests a garbage collection and sleeps 50 ms so the collector has time to run. An
     * interrupted sleep is ignored. It is called after loading and on stage changes.
     */
    private static void collectAndPause() {
    System.gc();
    try {
        Thread.sleep(50L);
    }
    catch (Exception e) {
    }
    }

    /**
     * Must run before initGame(), which places the backdrop faces from these values.
     */
    public static void setScreenSize(int w, int h){
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Seeds the high-score table with each computer name at 120 + nextInt() % 30, which is 91..149
     * because the remainder can be negative, then flushes it.
     */
    public static void initScores(){
    scores = Screen.scores;
    for(int i = 0; i < computerNames.length; i++)
            scores.add(computerNames[i], 120 + (random.nextInt() % 30));
    scores.flush();
    }

    /**
     * Loads every image, font and the tune, and allocates all per-game arrays, so it must run once
     * before startNewGame() or any paint call.
     */
    public static void initGame(){
    board = Screen.board;
    scores = Screen.scores;
    sound = Screen.sound;
    strings = Screen.strings;
    menu = Screen.menu;

    // Stored so that checkNameChange() can notice a later language switch.
    sLocaleOld = Localizer.getLocale();
    playerPrefix = Localizer.getText("plr");
    
    Screen.setDelay(70);
    
    round = 0;
    scoreSheet = new int[8][13];
    playerOrder = new int[8];
    avatarIds = new int[8];

    cellScore = new int[13];
    cellState = new byte[13];

    dice = new byte[5];
    held = new boolean[5];
    heldSlots = new byte[5];
    dicePos = new int[10];
    diceVel = new int[10];

    // Each die starts at the centre (3,3) of its 0..7 jitter box with a random velocity of -3..3
    // per axis.
    for(int j = 0; j < 5; j++){
        heldSlots[j] = -1;
        dicePos[j * 2] = 3;
        dicePos[j * 2 + 1] = 3;
        diceVel[j * 2] = random.nextInt() % 4;
        diceVel[j * 2 + 1] = random.nextInt() % 4;
    }

    hotspot = new int[2];
    cursorPos = new int[2];

    topImage = GfxUtil.loadImage("top");
    facesSprite = new Sprite(GfxUtil.loadImage("faces"), 28, 25);
    diceBack = GfxUtil.loadImage("diceback");
    boxImages[0] = GfxUtil.loadImage("box");
    boxImages[1] = GfxUtil.loadImage("box2");
    buttons = new Sprite(GfxUtil.loadImage("buttons"), 21, 17);
    diceBig = new Sprite(GfxUtil.loadImage("dice_big"), 18, 18);
    selImage = GfxUtil.loadImage("sel");
    arrowSprite = new Sprite(GfxUtil.loadImage("arr"), 9, 9);
    rndImage = GfxUtil.loadImage("rnd");

    wideButton = new Sprite(GfxUtil.loadImage("but2"), 31, 12);
    loadLocalizedButton();

    headerImages = new Image[2];
    headerImages[0] = GfxUtil.loadImage("l");
    headerImages[1] = GfxUtil.loadImage("ls");
    rightArrow = GfxUtil.loadImage("r");

    faceImages = new Image[3];
    bounceOffset = new int[6];
    facePos = new int[16];

    for(int i = 0; i < 3; i++)
            faceImages[i]=GfxUtil.loadImage("b"+i);

    // Scatters the eight backdrop faces around the centre. The x step is (i & 4) * 10 + 20, so 20
    // or 60, times -2..2; the y step is (i & 3) * 10 + 10, so 10..40, times -3..3. Example: face 5
    // has step 60, so its x is the centre plus one of -120, -60, 0, 60 or 120.
    for(int i = 0; i < 8; i++) {
            facePos[(i * 2) + 0] = (screenWidth >> 1) +
            (random.nextInt() % 3) *
            (((i & 4) * 10) + 20);
            facePos[(i * 2) + 1] = (screenHeight >> 1) +
            (random.nextInt() % 4) *
            (((i & 3) * 10) + 10);
    }

    facePos[4] += (screenWidth >> 2);
    facePos[2] -= (screenWidth >> 3);

    bounceVel = new int[2];
    bounceVel[0] = 9;
    bounceVel[1] = 3;

    fontLabel = GfxUtil.loadFont("/font2.png");
    fontHighlight = GfxUtil.loadFont("/font1.png");
    fontTitle = GfxUtil.loadFont("/font3.png");

    GfxUtil.setFont(0);

    // Loaded once here; play starts after the fade countdown set by startNewGame() or
    // restartRound().
    musicId = sound.load("/snd1.mid");
    collectAndPause();
    Screen.setDelay(100);
    }

    /**
     * Chooses the button strip whose image name ends with the locale's position in the list plus
     * one: a locale starting with "deu" gives "but12", and an unmatched locale runs i up to 5 and
     * gives "but16". With no locale it returns early and keeps the previous sprite.
     */
    static private void loadLocalizedButton() {

    final String[] localeStrings = { "eng", "deu", "esp", "fra", "ita" };
    
    int i = 0;
    
    if(Localizer.getLocale()==null)
            return;
    
    while(i < localeStrings.length && !Localizer.getLocale().toLowerCase()
          .startsWith(localeStrings[i]))
            i++;
    shortButton = null;
    shortButton = new Sprite(GfxUtil.loadImage("but1"+(i+1)), 57, 12);
    }

    /**
     * Resets the sheet, dice and seats for a new game, then enters the spinner or the first turn.
     * It reads savedNames for every human, so that array must be filled first.
     */
    public static void startNewGame(){
    cheatActivated = 0;
    subtotal = 0;
    stage = 0;

    // clear scoreBoard
    for(int j = 0; j < 13; j++){
            for(int i = 0; i < 8; i++)
            scoreSheet[i][j] = -1;
            cellState[j] = 0;
            cellScore[j] = 0;
    }
    // The cells with fixed prizes get them here. The other cells are recomputed by scoreRoll()
    // after each roll.
    cellScore[8] = 25; // full house
    cellScore[9] = 30; // small street
    cellScore[10] = 40; // big street
    cellScore[12] = 50; // yahtzee

    // reset dice
    for(int j = 0; j < 5; j++){
            // Math.abs(nextInt() % 6) is 0..5, so faces are 1..6.
            dice[j] = (byte) (Math.abs(random.nextInt() % 6) + 1);
            held[j] = false;
    }
    rollsTaken = 0;

    currentPlayer = 0;
    lastPlayer = 0;
    round = 0;

    // Gives each seat an avatar by counting on from a random start, wrapping at 8 and skipping 0,
    // which is kept for humans. Example: a start of 6 gives 6, 7, 1, 2, 3, 4, 5, 6.
    int index = Math.abs(random.nextInt() % 8);
    for(int i = 0; i < 8; i++){
            index %= 8;
            if (index == 0)
            index++;
            avatarIds[i] = index++;
            playerOrder[i] = i;
    }

    // Computers take defaultNames[avatarId], so a computer's name matches its face. Since ids are
    // at least 1, the first default name is never used here.
    for(int i = 0; i < playerCount + aiCount; i++){
            if (i < playerCount)
            playerNames[i] = savedNames[i];
            else
            playerNames[i] = defaultNames[avatarIds[i]];
    }

    for(int i = 0; i < 8; i++){
            lastCellTable[i] = -1;
            lastGainTable[i] = 0;
            totals[i] = 0;
    }

    pendingAction = -1;
    // Several players start with the spinner that picks who goes first. A single player goes
    // straight to state 0, which setState() turns into state 1.
    if (playerCount + aiCount > 1)
            setState(8);
    else
            setState(0);

    setStage(stage + 1);

    // Restarts the tune only after a 50-tick countdown in update().
    musicState = 1;
    fadeTimer = 50;
    sound.stop();
    collectAndPause();
    // Clears the remembered key code so that a key held from the menu is not taken as game input.
    KeyInput.lastCode = 0;
    stateStartMillis = System.currentTimeMillis();
    }

    /**
     * Resets the font and stops the tune when sound has been set up. It always returns -1.
     */
    public static int stopMusic() {
    GfxUtil.setFont(0);
    if (sound != null) {
            sound.stop();
            }
    return -1;
    }

    /**
     * Picks up a language change made in the menu and restarts the music countdown. Game state is
     * left as it was.
     */
    public static void restartRound() {
    checkNameChange();
    KeyInput.lastCode = 0;
    musicState = 1;
    fadeTimer = 50;
    if (sound != null) {
            sound.stop();
    }
        
    stateStartMillis = System.currentTimeMillis();
    }

    static private void setStage(int newStage) {
    stage = newStage;
    collectAndPause();
    }

    /**
     * Draws the animated backdrop, then resets the clip to the full screen. It always returns 0.
     */
    public static int paint(Graphics g) {
    paintBackdrop(g);
    g.setClip(0, 0, screenWidth, screenHeight);
    return 0;
    }

    /**
     * Shifts the key window left by one and appends the new key, then compares each sequence with
     * the window's tail. Example: the 9-key sequence is compared with recentKeys[2..10]. A match
     * of sequence 0 sets all dice to 2 and rescores them, and any match sets cheatActivated.
     */
    private static void recordKey(int key) {
    int i;
    for (i=0; i<recentKeys.length-1; i++) recentKeys[i] = recentKeys[i+1];
    recentKeys[i] = (byte)key;
    for (i=0; i<sequences.length; i++) {
            int j;
            for (j=0; j<sequences[i].length; j++) {
                    if (sequences[i][j] != recentKeys[recentKeys.length-
                    sequences[i].length+j]) break;
            }
            if (j == sequences[i].length) {
            switch (i) {
            case 0:
            for (int k=0; k<5; k++) { dice[k] = 2; }
            scoreRoll();
            break;
            }
            cheatActivated = 1;
            }
    }
    }

    /**
     * Every key clears delayTimer, so a pending action fires on the next update(): the decrement
     * there takes it to -1.
     */
    public static void handleKey(int key){

    recordKey(key);
    delayTimer = 0;

    switch(state){

    // Fire leaves the overview for the roll screen or for the queued state. Left and Right rotate
    // the list start with wraparound; with three seats, Left at 0 gives 2.
    case 0: // turn
            redrawFlags = -1;
            if(KeyInput.isFire(key)){
            if (pendingAction == -1)
            setState(1);
            else{
            setState(pendingAction);
            pendingAction = -1;
            }
            return;
            }

            if(KeyInput.isLeft(key)){
            cursor--;
            if (cursor < 0)
            cursor += playerCount + aiCount;
            else
            return;
            }
            else if(KeyInput.isRight(key)){
            cursor++;
            if (cursor >= aiCount + playerCount)
            cursor -= playerCount + aiCount;
            else
            return;
            }
    break;

    // navTable packs one target per byte: bits 24-31 are Left, 16-23 Right, 8-15 Up and 0-7 Down.
    case 1: // roll dice

    // check move
    redrawFlags = -1;
    if(KeyInput.isLeft(key)){
            focusIndex = navTable[focusIndex] >> 24 & 0xff;
            //12-24 cells 5-9 hand dice 0-4 saved dice 10 scoreboard 11 roll
            if(focusIndex >= 5 && focusIndex <= 9) {
            if(heldSlots[4] == -1 && rollsTaken != 0){
                    while(held[focusIndex - 5])
                    focusIndex = navTable[focusIndex] >> 0 & 0xff;
            }
            else
            focusIndex = navTable[focusIndex] >> 24 & 0xff;
            }
            // Held slots are packed from slot 0. The search walks back to the last occupied slot
            // at or before the landing point, and moves left again if none is occupied.
            if(focusIndex >= 0 && focusIndex <= 4) {
            int i = focusIndex - 0;
            while(i > 0 && heldSlots[i] == -1)
            i--;
            if (heldSlots[i] == -1)
            focusIndex = navTable[focusIndex] >> 24 & 0xff;
            else
            focusIndex = 0 + i;
            }
            messageTimer = 10;
            return;
    }else if(KeyInput.isRight(key)){
            // Mirror of the Left case using the Right byte, with the held row checked first and
            // then the free row.
            focusIndex = navTable[focusIndex] >> 16 & 0xff;
            if(focusIndex >= 0 && focusIndex <= 4) {
            int i = focusIndex - 0;
            while(i > 0 && heldSlots[i] == -1)
            i--;
            if (heldSlots[i] == -1)
            focusIndex = navTable[focusIndex] >> 16 & 0xff;
            else
            focusIndex = 0 + i;
            }
            if(focusIndex >= 5 && focusIndex <= 9) {
            if(heldSlots[4] == -1 && rollsTaken != 0){
                    while(held[focusIndex - 5])
                    focusIndex = navTable[focusIndex] >> 0 & 0xff;
            }
            else
                    focusIndex = navTable[focusIndex] >> 16 & 0xff;
            }
            messageTimer = 10;
            return;
    }else if(KeyInput.isUp(key)){
            // Up skips empty held slots and held dice in the free row by following the Up byte
            // again.
            focusIndex = navTable[focusIndex] >> 8 & 0xff;
            if(focusIndex >= 0 && focusIndex <= 4) {
            while(heldSlots[focusIndex - 0] == -1)
            focusIndex = navTable[focusIndex] >> 8 & 0xff;
            }
            if(focusIndex >= 5 && focusIndex <= 9) {
            while(held[focusIndex - 5])
            focusIndex = navTable[focusIndex] >> 8 & 0xff;
            }
            messageTimer = 10;
            return;
    }else if(KeyInput.isDown(key)){
            // Down skips the same targets by following the Down byte.
            focusIndex = navTable[focusIndex] >> 0 & 0xff;
            if(focusIndex >= 0 && focusIndex <= 4) {
            while(heldSlots[focusIndex - 0] == -1)
            focusIndex = navTable[focusIndex] >> 0 & 0xff;
            }
            if(focusIndex >= 5 && focusIndex <= 9) {
            while(held[focusIndex - 5])
            focusIndex = navTable[focusIndex] >> 0 & 0xff;
            }
            messageTimer = 10;
            return;
    }

    // Only humans act on Fire here; computer seats are driven by tickRoll() from update().
    if(KeyInput.isFire(key)){
            // only human players use the keys
            if(playerOrder[currentPlayer] >= playerCount)
            return;
            // A cell can be taken only after a roll, and only in cell state 1 (scores) or 2
            // (scores nothing). Open cells before a roll, and filled cells, are ignored.
            if(focusIndex >= 12 && focusIndex <= 24 && rollsTaken > 0){
            if(cellState[focusIndex - 12] == 0 || cellState[focusIndex - 12] == -1)
            return;
                    commitCell(currentPlayer, focusIndex - 12);
            }else if(focusIndex >= 5 && focusIndex <= 9 && rollsTaken > 0){
            // select dice
            setHeld(focusIndex - 5, true);
            // Five held dice leave no free die, so focus moves left into the held row. Otherwise
            // the loop below advances down to the next free die, which must exist.
            if(heldSlots[4] != -1){
            focusIndex = navTable[focusIndex] >> 24 & 0xff;
            return;
            }else{
            // find next free dice
            while(held[focusIndex - 5])
            focusIndex = navTable[focusIndex] >> 0 & 0xff;
            }
            }else if(focusIndex >= 0 && focusIndex <= 4) {
            // release dice
            int i = focusIndex - 0;
            // Releasing shifts the later held slots left, so focus then goes to the nearest
            // occupied slot at or before this one, or to the first free die (index 5) when none
            // remains.
            if(heldSlots[i] != -1)
            setHeld(heldSlots[i], false);
            while(i > 0 && heldSlots[i] == -1)
            i--;
            if (heldSlots[i] == -1)
            focusIndex = 5;
            else
            focusIndex = 0 + i;
            messageTimer = 10;
            return;
            }
            else if (focusIndex == 11 && rollsTaken < 3 ){
            pendingAction=1;
            setState(2);
            return;
            }
            else if (focusIndex == 10 ){
            pendingAction=1;
            setState(7);
            return;
            }
            }
    break;
    // A human's key ends the roll early. Leaving state 2 makes setState() score the dice and count
    // the roll, just as the timed exit does.
    case 2: // dice are rolling, any key stops them
    if(playerOrder[currentPlayer] >= playerCount)
            return;
    // quit rolling
    pendingAction=-1;
    setState(1);
    break;
    // After the game any key opens the score sheet, and marker 9 makes its Fire show the result.
    case 5: // round is done
    pendingAction = 9;
    setState(7);
    break;
    // On the score sheet Left and Right move the row cursor, Up and Down move the player columns,
    // and Fire continues.
    case 7: // paint scoreBoard
    redrawFlags = -1;
    if(KeyInput.isFire(key)){
            if(pendingAction == 9)
            showResult();
            else{
            if (pendingAction == -1)
            setState(1);
            else{
            setState(pendingAction);
            pendingAction = -1;
            }
            }
            return;
    }
    if(KeyInput.isLeft(key)){
            if(cursor > 0)
                    cursor--;
            else
            break;
    }
    else if(KeyInput.isRight(key)){
            // y approximates the sheet height in rows below the cursor: from cursor 6 on, three
            // fewer rows remain, because the three sum lines under row 5 have scrolled past.
            // Example, screenHeight 208: cursor 6 gives 12*18 = 216 > 208, so it may move to 7;
            // cursor 7 gives 198, so it stops.
            int y;
            if(cursor <= 5)
                    y = 21 - cursor;
            else
                    y = 18 - cursor;
            if(y * 18 > screenHeight)
                    cursor++;
            else
            break;
    }
    else if(KeyInput.isUp(key)){
            if(scrollOffset > 0)
                    scrollOffset--;
            else
            break;
    }
    else if(KeyInput.isDown(key)){
            // hoverIndex is the last column paintSummary() tried to draw. It is below the player
            // count only when it stopped early for lack of width, so more columns remain.
            if(hoverIndex < aiCount + playerCount)
                    scrollOffset++;
            else
            break;
    }
    break;
    // Fire works only after the spinner has stopped. Entering state 0 first runs its reset (dice,
    // cell states, focus), and then the roll screen starts with the tooltip hidden (-100).
    case 8: // splash screen
    redrawFlags = -1;
    if (KeyInput.isFire(key) && spinTimer <= 0) {
            focusIndex = 11;
            pendingAction = -1;
            setState(0);
            setState(1);
            messageTimer = -100;
    }
    break;
    }
    }

    /**
     * Sets the new state and runs its entry work. It always grants 10 ticks of delay before any
     * pending action and asks for a full repaint.
     */
    static private void setState(int newState){
    int oldState = state;
    state = newState;
    delayTimer = 10;
    redrawFlags = -1;

    // check CurrentDice
    if(oldState == 2){
            // Leaving state 2 for any state scores the final dice and counts the roll.
            scoreRoll();
            rollsTaken++;
    }
    // animate dice
    if(state == 2){
            // Each roll gets new jitter velocities of -3..3 per axis.
            for(int i = 0; i < 5; i++){
            diceVel[i * 2] = random.nextInt() % 4;
            diceVel[i * 2 + 1] = random.nextInt() % 4;
            }
    }
    else if(state == 5){
            // count totals
            for(int i = 0; i < playerCount + aiCount; i++){
            // Totals are recomputed from the sheet, with 35 added when the six upper cells reach
            // 63. Example: an upper sum of 65 and a lower sum of 140 give 240.
            if(upperSum(i) >= 63)
            subtotal = 35;
            else
            subtotal = 0;
            for(int j = 0; j < 13; j++)
            subtotal += scoreSheet[i][j];
            totals[i] = subtotal;
            }
    }else if(state == 0){
            resetRollState();
            focusIndex = 11; // selection roll button
            messageTimer= -100;
            updateCellStates(currentPlayer);
            cursor = currentPlayer - 1;
            rollStep = 5;
            statusFlags = 0;
            if(cursor < 0)
            cursor += playerCount + aiCount;
            // A single player skips the overview: the state is overwritten to 1 directly, so no
            // further entry work runs.
            if (playerCount + aiCount == 1) state = 1;
    }
    else if(state == 6){
            // A single player waits only 2 ticks after a commit; otherwise the 10-tick delay
            // doubles to 20.
            if (playerCount + aiCount == 1) delayTimer = 2;
            else
            delayTimer = delayTimer * 2;
    }
    else if(state == 7){
            cursor = 0;
            displayedTop = 0;
            scrollPixels = 0;
    }
    else if(state == 8){
            // nameWidth 0 forces paintMain() to measure the names again. The spinner runs 15 ticks
            // from a random seat.
            nameWidth = 0;
            spinTimer = 15;
            spinIndex = Math.abs(random.nextInt() % (aiCount+playerCount));
    }
    }

    /**
     * Advances one tick: music fade, focus-marker motion, tooltip timer, per-state animation or
     * computer play, and finally the pendingAction countdown that moves between states.
     */
    public static void update(){

    byte oldFlags = statusFlags;
    if (musicState == 1){ // fade
            fadeTimer--;
            if (fadeTimer <= 0){
                    sound.stop();
                    musicState = 0;
                    sound.play(musicId, 0);
            }
    }

    // No focus hides the marker. Otherwise each axis moves half the remaining distance per tick
    // and snaps once within 5 pixels or when the marker first appears. Example: 100 toward 60 goes
    // 80, 70, 65, 63, then 60.
    if(hotspot[0] < 0){ // no hotspot
            cursorPos[0] = -1;
            cursorPos[1] = -1;
    }
    else if(cursorPos[0] != hotspot[0] || cursorPos[1] != hotspot[1]){ //hotspot is different than cursorPos
            //move cursor towards the hotspot
            for(int i = 0; i < 2; i++){
            if (cursorPos[i] >= 0 && Math.abs(cursorPos[i] - hotspot[i]) >= 5)
            cursorPos[i] -= (cursorPos[i] - hotspot[i]) >> 1;
            else{
            // Each snap restarts the 10-tick tooltip countdown, unless tooltips are off (-100).
            cursorPos[i] = hotspot[i];
            if (messageTimer != -100) messageTimer = 10;
            }
            }
            redrawFlags = -1;
    }

    if(tipsOn == 0)
            messageTimer = -100;

    // messageTimer runs from 10 down to -30 and then stays there. The tooltip shows while it is in
    // 0..-29, and a repaint is forced when it appears (0) and when it vanishes (-30).
    if(messageTimer > -30){
            messageTimer--;
    if(messageTimer == 0 || messageTimer == -30)
            redrawFlags = -1;
    }

    switch(state){

    case 0:
            // The overview space between the header and footer images, divided by three text lines
            // per seat, gives how many seats fit. If not all fit, both vertical arrows are shown.
            int buttonHeight = screenHeight
                    - ((headerImages[1].getHeight() >> 1) + 10
                    + headerImages[1].getHeight())
                    - headerImages[1].getHeight() - 4;
            GfxUtil.setFont(0);
            int maxLinesPerCol = buttonHeight / (GfxUtil.fontHeight(null) * 3);

            if (playerCount + aiCount <= maxLinesPerCol)
                    statusFlags = 0;
            else
                    statusFlags = 1 | 4;

            if(statusFlags != oldFlags)
                    redrawFlags = -1;

    break;
    case 1: //ai script

    // ai roll
    if(playerOrder[currentPlayer] >= playerCount){
            // Computer seats play from here each tick; tickRoll() throttles itself with rollTimer.
            tickRoll(currentPlayer);
    }

    break;
    case 2:

    // Free dice take new random faces every tick, so the faces flicker until the roll ends.
    rerollUnheld();
    // animate dice
    for(int i = 0; i < 5; i++){
            // When a step leaves 0..7 the velocity flips and the step is undone. Example: position
            // 6 with velocity 3 reaches 9, the velocity becomes -3 and the position goes back to
            // 6.
            dicePos[i * 2] += diceVel[i * 2];
            if(dicePos[i * 2] > 7 || dicePos[i * 2] < 0){
            diceVel[i * 2] = -diceVel[i * 2];
            dicePos[i * 2] += diceVel[i * 2];
            }
            dicePos[i * 2 + 1] += diceVel[i * 2 + 1];
            if(dicePos[i * 2 + 1] > 7 || dicePos[i * 2 + 1] < 0) {
            diceVel[i * 2 + 1] = -diceVel[i * 2 + 1];
            dicePos[i * 2 + 1] += diceVel[i * 2 + 1];
            }
    }
    redrawFlags |= 1;

    break;
    case 7:
    // Slides half the remaining row distance (17 pixels per row) each tick. After more than one
    // full row has slid, scrollPixels resets and displayedTop moves by one row.
    if(displayedTop < cursor){
            scrollPixels -= ((cursor - displayedTop) * 17) >> 1;
            if(scrollPixels < -17){
                    scrollPixels = 0;
                    displayedTop++;
            }
            redrawFlags = -1;
    }
    else if(displayedTop > cursor){
            scrollPixels += ((displayedTop - cursor) * 17) >> 1;
            if(scrollPixels > 17){
                    scrollPixels = 0;
                    displayedTop--;
            }
            redrawFlags = -1;
    }

    // Same arrow rules as handleKey() uses for the score sheet, so the arrows show exactly when
    // that key would act.
    if(cursor > 0)
            statusFlags |= 1;
    else
            statusFlags &= ~1;
    int y;
    if(cursor <= 5)
            y = (21 - cursor);
    else
            y = (18 - cursor);
    if(y * 18 > screenHeight)
            statusFlags |= 4;
    else
            statusFlags &= ~4;

    if(scrollOffset > 0)
            statusFlags |= 8;
    else
            statusFlags &= ~8;

    if(hoverIndex < aiCount + playerCount)
            statusFlags |= 2;
    else
            statusFlags &= ~2;

    if(statusFlags != oldFlags)
            redrawFlags = -1;

    break;
    case 8:
    // Each tick advances spinIndex and rotates the whole seat order by it, so when the timer ends,
    // playerOrder[0] is the player who starts.
    if (spinTimer > 0) {
            spinIndex = (spinIndex + 1)%(aiCount + playerCount);
            spinTimer--;
            for (int i=0; i<playerCount+aiCount; i++) {
                    playerOrder[i] = (i+spinIndex)%(aiCount+playerCount);
            }
    }
    redrawFlags = -1;
    break;
    }

    // States 0, 5 and 7 wait for a key, so only the other states run the pendingAction countdown
    // here.
    if(state != 0 && state != 7 && state != 5){
            if(pendingAction != -1){
            delayTimer--;
            if(delayTimer < 0){
                    // Leaving state 6 passes the turn to the next seat. After the last seat the
                    // round count rises, and round 13 ends the game in state 5.
                    if(state == 6){
                            lastPlayer = currentPlayer;
                            currentPlayer++;

                            if(currentPlayer >= playerCount + aiCount){
                                    currentPlayer = 0;

                                    round++;
                                    if (round >= 13)
                                    {
                                    pendingAction = 7;
                                    setState(5); // game over
                                    }
                                    else
                                    {
                                    // A new turn goes to the overview with pendingAction 1, so
                                    // Fire there opens the roll screen.
                                    resetRollState();
                                    pendingAction=1;
                                    setState(0);
                                    }
                            }
                            else{
                                    resetRollState();
                                    pendingAction=1;
                                    setState(0);
                            }
                    }
                    else{
                            setState(pendingAction);
                            pendingAction=-1;
                    }
                    redrawFlags = -1;
            }
            }
    }
    }

    /**
     * Clears the held dice and the roll count and recentres the jitter; only the dice area is
     * marked for redraw.
     */
    static private void resetRollState(){
            rollsTaken=0;
            for(int i = 0; i < 5; i++){
            held[i] = false;
            heldSlots[i] = -1;
            dicePos[i * 2] = 3;
            dicePos[i * 2 + 1] = 3;
            diceVel[i * 2] = random.nextInt() % 4;
            diceVel[i * 2 + 1] = random.nextInt() % 4;
            }
    redrawFlags |= 1;
    }

    /**
     * heldSlots lists the held die indices in holding order, packed from slot 0 with -1 after
     * them. Holding appends at the first free slot; releasing removes the die and shifts the later
     * entries left. Example: [3,0,4,-1,-1], releasing 0, gives [3,4,-1,-1,-1]. Nothing changes
     * when the die already has the requested hold.
     */
    static private void setHeld(int die, boolean hold){
    if(held[die] != hold){
    held[die] = hold;
    int i = 0;
    if(hold){
    // add dice to list
    while(i < 4 && heldSlots[i] != -1)
    i++;
            heldSlots[i] = (byte)die;
    } else {
    // remove dice from list
    while(i < 5 && heldSlots[i] != die)
    i++;
    // Close the gap left by the removed die, stopping at the first empty slot or slot 4.
    while(i < 4 && heldSlots[i + 1] != -1) {
    heldSlots[i] = heldSlots[i + 1];
    i++;
    }
            heldSlots[i] = -1;
    }
    redrawFlags |= 1;
    }
    }

    /**
     * Gives every die that is not held a new face in 1..6.
     */
    static private void rerollUnheld(){
        for(int i = 0; i < 5; i++){
            if (!held[i]){
                dice[i] = (byte) (Math.abs(random.nextInt() % 6) + 1);
            }
        }
    }

    /**
     * Before a roll, open cells are -1, which handleKey() will not commit, and filled cells are 0.
     */
    static private void updateCellStates(int currentPlayer){
    for(int i = 0; i < 13; i++){
    if(scoreSheet[currentPlayer][i] == -1)
            cellState[i] = -1;
    else
            cellState[i] = 0;
    }
    }

    /**
     * Recomputes, from the current dice, whether each open cell of the current seat scores (1) or
     * gives zero (2), and what it is worth in cellScore.
     */
    static private void scoreRoll(){

    int[] faceCount = new int[6];
    for(int i = 0; i < 6; i++){
            faceCount[i] = 0;
    }
    // faceCount[f-1] is how many dice show face f.
    for(int j = 0; j < 5; j++)
            faceCount[dice[j] - 1]++;
    jokerAvailable = false;
    // Five alike sets the Yahtzee flag, and the joker applies when the upper cell for that face is
    // already filled.
    if(findOfAKind(5, 0) != 0){
         Board.play(500);
    yahtzeeFlag = true;
    if(scoreSheet[currentPlayer][0 + dice[0] - 1] != -1)
            jokerAvailable = true;
    }
    else
            yahtzeeFlag = false;

    for(int i = 0; i < 13; i++){
            boolean valid = false;
            int seq = 0;
            if(scoreSheet[currentPlayer][i] != -1){
                    cellState[i] = 0;
            continue;
            }
            switch(i){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            // An upper cell is worth count times face. Example: dice 3,3,5,3,1 make the threes
            // cell 9 and valid.
            if(faceCount[i - 0] >= 1)
            valid = true;
            cellScore[i] = faceCount[i - 0] * (i - 0 + 1);
            break;
            case 6:
            for(int j = 0; j < 6; j++){
            // Three (or, in case 7, four) of one face make the cell valid, and its value is the
            // sum of all dice. Example: 4,4,4,2,6 gives 20. A joker roll with a scored Yahtzee
            // cell makes the cell valid at 25.
            if(faceCount[j] >= 3){
                    valid = true;
            }
            }
            cellScore[i] = 0;
            for(int k = 0; k < 5; k++)
            cellScore[i] += dice[k];
            if(jokerAvailable && scoreSheet[currentPlayer][12] > 0){
            valid = true;
            cellScore[i] = 25;
            }
            break;
            case 7:
            for(int j = 0; j < 6; j++){
            if(faceCount[j] >= 4){
            valid = true;
                    }
            }
            cellScore[i] = 0;
            for(int k = 0; k < 5; k++)
            cellScore[i] += dice[k];
            if(jokerAvailable && scoreSheet[currentPlayer][12] > 0){
            valid = true;
            cellScore[i] = 25;
            }
            break;
            case 8:
            // Exactly three of one face and two of another; five alike only pass with the joker.
            // The value is the fixed 25.
            for(int j = 0; j < 5; j++){
            for(int k = j + 1; k < 6; k++){
            if((faceCount[j] == 3 && faceCount[k] == 2) || (faceCount[j] == 2 && faceCount[k] == 3))
            valid = true;
            }
            }
            if(jokerAvailable && scoreSheet[currentPlayer][12] > 0)
                    valid = true;
            break;
            case 9:
            case 10:
            // seq counts consecutive faces present, from face 1 up. The small street needs more
            // than 3 and the large one more than 4. Example: 1,2,3,4,6 reaches 4, so it is a small
            // street only.
            for(int j = 0; j < 6; j++){
            if(faceCount[j] > 0){
            seq++;
            if (i == 9 && seq > 3 || i == 10 && seq > 4)
            valid = true;
            }
            else
            seq = 0;
            }
            if(jokerAvailable && scoreSheet[currentPlayer][12] > 0)
            valid = true;
            break;
            case 11:
            cellScore[i] = 0;
            for(int j = 0; j < 5; j++)
            cellScore[i] += dice[j];
            // Chance always scores the sum of the dice.
            valid = true;
            if(jokerAvailable && scoreSheet[currentPlayer][12] > 0){
            valid = true;
            cellScore[i] = 25;
            }
            break;
            case 12:
            // The Yahtzee cell is valid only with five alike, at its fixed 50.
            if(yahtzeeFlag)
                    valid = true;
            break;
            }
            // Filled cells were skipped above and stay 0.
            if(valid)
                    cellState[i] = 1;
            else
            cellState[i] = 2;
    }
    }

    /**
     * Draws the screen for the current state when a repaint was requested, then always runs
     * finishPaint(). It returns false.
     */
    public static boolean paintMain(Graphics g, boolean fullyDraw){

    // Score-sheet column width: the widest shortened name, capped at 2/9 of the screen width and
    // at least 20, plus 4 pixels.
    if(nameWidth == 0){
    int longWidth = 0;
    for (int i = 0; i < aiCount + playerCount; i++){
            GfxUtil.setFont(0);
    String name = playerNames[i];
    // Default names are shortened to the prefix's first character, a space and the name's last
    // character, for example "P 3" for a prefix starting with P.
    if (name.startsWith(Localizer.getText("plr"))){
            name = Localizer.getText("plr").charAt(0) + " " +
            name.charAt(name.length() - 1);
    }

    int width = GfxUtil.stringWidth(null, name);
    if (width > ((screenWidth * 2) / 9))
            width = (screenWidth * 2) / 9;
    if (width > longWidth)
            longWidth= width;
    if(20 > longWidth)
            longWidth = 20;
    }
    nameWidth = longWidth + 4;
    }

    // A forced draw repaints everything, not only the dice area.
    if(fullyDraw)
            redrawFlags = -1;

    if(redrawFlags != 0){
            if(state == 0)
            paintTurn(g);
            else if(state == 5)
            paintWinner(g);
            else if(state == 7)
            paintSummary(g);
            else if(state == 8)
            paintSplash(g);
            else
            paintRollScreen(g);
    redrawFlags = 0;
    }

    finishPaint(g);

    return false;
    }

    /**
     * Draws the dice box, the buttons, the 13 cells with their sums, the focus marker and the
     * tooltip. It records the focused element's position in hotspot for update() to animate
     * toward, so hotspot starts at -1 each call.
     */
    static private void paintRollScreen(Graphics g){

    int xPos = 0, yPos = 0, hSpace = 0;

    hotspot[0] = -1;
    hotspot[1] = -1;

    GfxUtil.setColor(g, 0x2b71b6);
    if (redrawFlags == -1)
            GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    // dice info
    GfxUtil.setFont(fontTitle);
    int lineHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));

    // Total panel height from the dice image, the buttons row, the 54-pixel cell grid and the two
    // sum lines, adjusted below; topY centres the panel vertically.
    int bHeight = diceBack.getHeight() + 1 + 12 + 2 + 2 + 54 +
            (boxImages[1].getHeight()+2) * 2;
    int bWidth = diceBack.getWidth();

    GfxUtil.setFont(fontLabel);
    bHeight -= 8;

    bHeight += 27;
    bHeight--;
    int topY = (screenHeight - bHeight) >> 1;

    //draw header
    if ((redrawFlags & ~1) != 0) {
            // Parts other than the dice redraw only on a full repaint: any bit besides 1 is set
            // only when redrawFlags is -1.
            GfxUtil.drawImage
                    (g, topImage,
                     (((screenWidth - 25 - 1) >> 1) -
                      (topImage.getWidth() >> 1)) -
                     (rightArrow.getWidth() >> 1), topY+25-topImage.getHeight(), 0);
            GfxUtil.drawImage
                    (g, rightArrow, (((screenWidth - 25 - 1) >> 1) +
                             (topImage.getWidth() >> 1)) -
                    (rightArrow.getWidth() >> 1) + 2, topY+25-topImage.getHeight(), 0);
    }

    // With several players, the current player's face sits at the top right: the avatar for
    // computers, frame 0 for humans.
    if(playerCount + aiCount > 1){
    topY--;
    if ((redrawFlags & ~1) != 0) {
        facesSprite.setPosition(((screenWidth >> 1) + (bWidth >> 1)) - 28 - 1,
                    topY+1);
        if(playerOrder[currentPlayer] >= playerCount)
            facesSprite.setFrame(avatarIds[playerOrder[currentPlayer]]);
        else
            facesSprite.setFrame(0);
        facesSprite.draw(g);
    }
    }

    yPos = (screenHeight - bHeight) >> 1;
    yPos += 27;
    yPos -= 2;
    xPos = (screenWidth >> 1) - (diceBack.getWidth() >> 1);

    // The top row shows held dice in holding order, 27 pixels apart. The lower row shows free dice
    // at their die positions, 34 pixels apart, plus jitter.
    if((redrawFlags & 1) != 0){
    GfxUtil.drawImage(g, diceBack, xPos, yPos, 0);

    xPos += 9;
    for(int i = 0; i < 5; i++){
            if(heldSlots[i] != -1){
            diceBig.setFrame(dice[heldSlots[i]] - 1);
            diceBig.setPosition(xPos, yPos + 5);
            diceBig.draw(g);
                    if(focusIndex - 0 == i){
                hotspot[0] = xPos + 9;
                hotspot[1] = (yPos+5) + 9;
                    }
            xPos += 27;
                    }
    }

    xPos = (screenWidth >> 1) - (diceBack.getWidth() >> 1) + 6;
    for(int i = 0; i < 5; i++){
    // Before the first roll of a multi-player turn the free dice are hidden on the roll screen.
    if(!held[i] && (rollsTaken != 0
     || state != 1
     || aiCount + playerCount == 1)){
    // While rolling, frames 6-11 are used instead of 0-5.
    if(state == 2)
            diceBig.setFrame(dice[i] - 1 + 6);
    else
            diceBig.setFrame(dice[i] - 1);
            diceBig.setPosition(xPos + dicePos[i * 2],
                    yPos + 44 + dicePos[i * 2 + 1]);
                    diceBig.draw(g);
    }
                // The hotspot is recorded even when the die at this position is hidden or held.
                if(focusIndex - 5 == i){
            hotspot[0] = xPos + 9;
            hotspot[1] = yPos + 44 + 9;
                }
            xPos += 34;
    }

    if(rollsTaken > 0){
            xPos = (screenWidth >> 1) - (diceBack.getWidth() >> 1) + 113;
    GfxUtil.setColor(g, 0xffffff);
    // Roll progress bar 58 pixels wide in thirds: 19, 38, then 58 pixels after three rolls.
    g.fillRect(xPos, yPos+81, 58*rollsTaken/3, 3);
    }

    xPos = (screenWidth >> 1) - (diceBack.getWidth() >> 1) + 109;
    GfxUtil.setFont(fontTitle);

    String info = Localizer.getText("thr");
    GfxUtil.drawText
    (g, info, xPos - 2 - GfxUtil.stringWidth(null, info), yPos + 81 + 1 - GfxUtil.fontHeight(null),0);

    GfxUtil.setFont(fontLabel);
    int width = GfxUtil.stringWidth(null, playerNames[playerOrder[currentPlayer]]);
    xPos = (screenWidth >> 1) - (width >> 1);
    GfxUtil.drawText(g, playerNames[playerOrder[currentPlayer]], xPos, yPos+27,0);
    }

    yPos += diceBack.getHeight() + 1;
    yPos--;
    xPos = ((screenWidth >> 1)) + (bWidth >> 2);

    if ((redrawFlags & ~1) != 0) {
            // The roll button shows frame 1 while rolls remain and frame 2 after three.
            shortButton.setFrame((rollsTaken < 3)?1:2);
            shortButton.setPosition(xPos-28, yPos);
            shortButton.draw(g);
    }
    if(focusIndex == 11){
    hotspot[0] = xPos;
    hotspot[1] = yPos + 6;
    }

    xPos = ((screenWidth >> 1)) - (bWidth >> 2);

    if ((redrawFlags & ~1) != 0) {
            shortButton.setFrame(0);
            shortButton.setPosition(xPos-28, yPos); shortButton.draw(g);
    }

    if(focusIndex == 10){
    hotspot[0] = xPos;
    hotspot[1] = yPos + 6;
    }
    yPos += 14;
    yPos -= 2;
    xPos = (screenWidth - bWidth) >> 1;

    if ((redrawFlags & ~1) != 0) {
            GfxUtil.setColor(g, 0x6db2dc);
            GfxUtil.fillBox(g, xPos, yPos, bWidth, bHeight - (yPos - ((screenHeight - bHeight) >> 1)));
    }

    xPos += 2;
    yPos += 2;
    yPos--;
    int furtherY = yPos;

    // Cells 0-11 form four columns of three, 41 pixels apart; from column 2 on they are aligned to
    // the panel's right edge minus 84. Button frames are cell*3 plus 0 for open or filled, 1 for a
    // zero result and 2 for a scoring cell.
    for(int i = 0; i < 4; i++){
    yPos = furtherY;
    if(i == 2){
            xPos = (((screenWidth - bWidth) >> 1) + (bWidth - 84)) - 2;
    }
    for(int j = 0; j < 3; j++){
    int cellNr = (i * 3) + j;
    if(cellState[cellNr] == 1)
    buttons.setFrame(cellNr * 3 + 2);
    else if(cellState[cellNr] == 2)
    buttons.setFrame(cellNr * 3 + 1);
    else
    buttons.setFrame(cellNr * 3 + 0);

    if ((redrawFlags & ~1) != 0) {
            buttons.setPosition(xPos, yPos);
            buttons.draw(g);
            paintCell(g, xPos + 21, yPos, currentPlayer, cellNr);
    }

    if(focusIndex - 12 == cellNr){
    hotspot[0] = xPos + 10;
    hotspot[1] = yPos + 8;
    }
    yPos += 18;
    }
    xPos += 41;
    }

    // The Yahtzee cell uses the wide button right-aligned below the grid, with the same frame
    // rule.
    xPos = (((screenWidth - bWidth) >> 1) + bWidth) - 20 - 21 - 3;
    if(cellState[12] == 1)
        wideButton.setFrame(2);
    else if(cellState[12] == 2) {
        wideButton.setFrame(1);
    }
    else 
        wideButton.setFrame(0);
    if ((redrawFlags & ~1) != 0) {
        wideButton.setPosition(xPos + 21 - 31, yPos);
        wideButton.draw(g);
        paintCell(g, xPos + 21, yPos, currentPlayer, 12);
    }
    if(focusIndex - 12 == 12){
    hotspot[0] = xPos + 21 - 15;
    hotspot[1] = yPos + 6;
    }

    if ((redrawFlags & ~1) != 0) {
            xPos = (((screenWidth - bWidth) >> 1) + 84) + 1 - 20;

    GfxUtil.setFont(fontTitle);

    // The upper-sum label goes on one line when it fits left of the box, otherwise on two lines
    // centred on the row; the same rule applies to the grand-total label below.
    String info = Localizer.getText("usc1") + " ";
    String info2 = Localizer.getText("usc2");
    int wholeWidth, width = GfxUtil.stringWidth(null, info);
    hSpace = GfxUtil.stringWidth(null, info2);

    wholeWidth = width;
    wholeWidth += hSpace;

    if((xPos - 2 - wholeWidth) > (screenWidth - bWidth) >> 1){
    GfxUtil.drawText(g, info, (xPos - 2 - width) - hSpace, yPos, 0);
    GfxUtil.drawText(g, info2, xPos - 2 - hSpace, yPos, 0);
    }
    else{
    GfxUtil.drawText
    (g, info, xPos - 2 - Math.max(width, hSpace),yPos-(lineHeight>>1), 0);
    GfxUtil.drawText
    (g, info2, xPos - 2 - Math.max(width, hSpace),yPos+(lineHeight>>1), 0);
    }

    hSpace = Math.max(width, hSpace);

    // paintCell() codes: 13 is the upper sum, 14 the bonus and 15 the grand total.
    paintCell(g, xPos, yPos, currentPlayer, 13);

    yPos += (boxImages[1].getHeight()+2);
    yPos--;

    GfxUtil.setFont(fontTitle);
    info = Localizer.getText("bon");
    width = GfxUtil.stringWidth(null, info);
    wholeWidth = width;
    GfxUtil.drawText(g, info, xPos - 2 - Math.max(wholeWidth, hSpace),yPos,0);
    paintCell(g, xPos, yPos, currentPlayer, 14);

    xPos = (((screenWidth - bWidth) >> 1) + bWidth) - 20 - 3;
    paintCell(g, xPos, yPos, currentPlayer, 15);

    yPos--;
    GfxUtil.setFont(fontTitle);
    info = Localizer.getText("gtot1") + " ";
    info2 = Localizer.getText("gtot2");
    width = GfxUtil.stringWidth(null, info);
    hSpace = GfxUtil.stringWidth(null, info2);
    wholeWidth = width;
    wholeWidth += hSpace;

    if((xPos - 2 - wholeWidth) > (screenWidth >> 1)){
    GfxUtil.drawText(g, info, (xPos - 2 - width) - hSpace, yPos, 0);
    GfxUtil.drawText(g, info2, xPos - 2 - hSpace, yPos, 0);
    }
    else{
    GfxUtil.drawText
    (g, info, xPos - 2 - Math.max(width, hSpace),yPos-(lineHeight>>1), 0);
    GfxUtil.drawText
    (g, info2, xPos - 2 - Math.max(width, hSpace),yPos+(lineHeight>>1), 0);
    }
    }
    // The marker follows the animated cursorPos, not hotspot, so it glides between targets.
    if(hotspot[0] != -1)
            GfxUtil.drawImage(g, selImage, cursorPos[0] - 5, cursorPos[1] - 0, 0);

    // The tooltip is drawn only while messageTimer is in the visible window 0..-29.
    if (messageTimer <= 0 && messageTimer > -30) {
            g.setClip(0,0,screenWidth,screenHeight);
            paintTooltip(g, focusIndex, cursorPos[0], cursorPos[1] - 0);
    }

    }

    /**
     * Draws one score box with its number right-aligned 2 pixels inside and centred vertically.
     * Codes 0-12 are sheet cells, blank when empty; the higher codes are derived sums.
     */
    static private void paintCell(Graphics g, int x, int y, int player, int cell){
    int width, type = 0;
    GfxUtil.setFont(fontLabel);

    if(cell >= 12)
    type = 1;
    GfxUtil.drawImage(g, boxImages[type], x, y, 0);
    String text = "";

    switch(cell){

    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    if(scoreSheet[player][cell] != -1)
            text += scoreSheet[player][cell];
    break;
    // 13 is the upper sum, 14 the 35 bonus or blank, 15 upper plus bonus plus lower, 16 the lower
    // sum and 17 upper plus bonus. Example: upper 65, lower 120 gives 220 for code 15.
    case 13:
    width = upperSum(player);
    text += width;
    break;
    case 14:
    if(upperSum(player) >= 63)
            text += 35;
    break;
    case 15:
    width = upperSum(player);
    if(width >= 63)
            width += 35;
    width += lowerSum(player);
    text += width;
    break;
    case 16:
    text += lowerSum(player);
    break;
    case 17:
    width = upperSum(player);
    if(width >= 63)
            width += 35;
    text += width;
    break;
    }

    width = GfxUtil.stringWidth(null, text);
    GfxUtil.drawText(g, text,
             x + boxImages[type].getWidth() - 2 - width,
             y + (boxImages[type].getHeight() >> 1) -
             (GfxUtil.fontHeight(GfxUtil.currentFont(g)) >> 1), 0);
    }

    /**
     * Draws a tooltip box centred on x above y for focus item item: 0-4 held dice, 5-9 free dice,
     * 10 and 11 the buttons, and 12-24 cells 0-12, which also get a points line.
     */
    static private void paintTooltip(Graphics g, int item, int x, int y){

    int width = 0;
    String text = null;
    String secondLine = null;

    int b = item - 12;

    GfxUtil.setFont(fontLabel);
    int lineHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));

    switch(item){

    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    text = Localizer.getText("tlck"); break;
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    text = Localizer.getText("tunl"); break;
    case 10:
    text = Localizer.getText("trnk"); break;
    case 11:
    text = Localizer.getText("trll"); break;
    case 12:
    text = Localizer.getText("t1s"); break;
    case 13:
    text = Localizer.getText("t2s"); break;
    case 14:
    text = Localizer.getText("t3s"); break;
    case 15:
    text = Localizer.getText("t4s"); break;
    case 16:
    text = Localizer.getText("t5s"); break;
    case 17:
    text = Localizer.getText("t6s"); break;
    case 18:
    text = Localizer.getText("t3ok"); break;
    case 19:
    text = Localizer.getText("t4ok"); break;
    case 20:
    text = Localizer.getText("tfh"); break;
    case 21:
    text = Localizer.getText("tsms"); break;
    case 22:
    text = Localizer.getText("tlgs"); break;
    case 23:
    text = Localizer.getText("tcha"); break;
    case 24:
    text = Localizer.getText("tkn"); break;
    default:
    text = "tooltip missing!"; break;
    }

    // Only cells in state 1 or 2 get a points line. Lower cells that score nothing show 0, and
    // upper cells show cellScore, which is 0 when no die has the face.
    if (item >= 12 && item <= 24 && !(cellState[b]==0 || cellState[b]==-1)) {
            int points = 0;
    if (cellState[b] == 1 || b <= 5){
    points = cellScore[b];
    }
    secondLine = "" + points + " " + Localizer.getText("pts");
    }

    width = GfxUtil.stringWidth(null, text);

    int lineWidth = 0;
    if (secondLine != null) lineWidth = GfxUtil.stringWidth(null, secondLine);
    if (lineWidth > width) width = lineWidth;

    // 6 pixels of padding. If the box is still wider than the screen, the text splits at the first
    // space from its middle on. With no space there, the second line is empty.
    width += 6;
    if(width > screenWidth){
    // split the text in two lines at a space
    int p;
    for(p = text.length() >> 1; p < text.length(); p++){
            if(text.charAt(p) == ' ')
            break;
    }
    secondLine = text.substring(p, text.length());
    text = text.substring(0, p);

    width = GfxUtil.stringWidth(null, text);
    lineWidth = GfxUtil.stringWidth(null, secondLine);
    if (lineWidth > width) width = lineWidth;

    width += 6;
    }

    // Keep the box 2 pixels inside both screen edges.
    if(x - (width >> 1) < 0)
            x = (width >> 1) + 2;
    if(x + (width >> 1) > screenWidth)
            x = screenWidth - (width >> 1) - 2;

    y -= lineHeight >> 1;

    int nominalHeight;

    // The box is raised by its height above the point, and pushed down if it would leave the top
    // of the screen.
    if (secondLine != null) {
    y -= lineHeight << 1;
    nominalHeight = lineHeight*3;
    }
    else {
    y -= lineHeight;
    nominalHeight = lineHeight*2;
    }

    if(y - (lineHeight >> 1) < 0)
            y = (lineHeight >> 1) + 5;

    GfxUtil.setColor(g, 0xffffff);
    GfxUtil.fillBox(g, x - (width >> 1), y - (lineHeight >> 1), width,
            nominalHeight);

    GfxUtil.setColor(g, 0x6db2dc);
    GfxUtil.fillBox(g, x - (width >> 1) + 1, y - (lineHeight >> 1) + 1, width - 2, 
                    nominalHeight - 2);

    GfxUtil.drawText(g, text, x, y, 5);
    if (secondLine != null) {
    GfxUtil.drawText(g, secondLine, x, y + lineHeight, 5);
    }
    }

    /**
     * Draws the full score sheet: a label column (col -1) followed by one column per visible
     * player from scrollOffset. Rows scroll vertically using displayedTop, cursor and
     * scrollPixels.
     */
    static private void paintSummary(Graphics g){

    boolean clipString = false;

    GfxUtil.setFont(fontTitle);
    int labelHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));
    GfxUtil.setFont(0);
    int elemHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));
    int oneBoxWidth = nameWidth;

    // background
    GfxUtil.setColor(g, 0x6db2dc);
    GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    // header
    GfxUtil.setColor(g, 0x2b71b6);
    GfxUtil.fillBox(g, 0, 0, screenWidth, elemHeight + 4);

    int columnX = 3;
    int visibleCols;

    // 46 pixels are kept for the label column; the rest is shared by player columns of nameWidth
    // each.
    int cornerX = screenWidth - 46;

    visibleCols = cornerX/oneBoxWidth;
    if (visibleCols > playerCount + aiCount) 
        visibleCols = playerCount + aiCount;

    // If any name is too wide for a column, every name longer than 3 characters is cut to 3 plus
    // "." so the columns stay uniform.
    for (int i = 0; i < (playerCount + aiCount); i++) {
    String text = playerNames[playerOrder[i]];
    if (text.startsWith(Localizer.getText("plr")))
            text = Localizer.getText("plr").charAt(0) + " " +
            text.charAt(text.length() - 1);

    GfxUtil.setFont(0);

    int labelWidth = GfxUtil.stringWidth(null, text);
    if (labelWidth > oneBoxWidth - 4) 
        clipString = true;
    }

    for(int col = -1; col < visibleCols; col++){
    if(col >= 0){
            // Records how far the drawing got; handleKey() and update() use it to know whether
            // more columns lie to the right.
            hoverIndex = col + scrollOffset;
            if (columnX + 10 + (oneBoxWidth >> 1) > screenWidth)
            break;
            else if(col + scrollOffset >= aiCount + playerCount)
            break;

            String text = playerNames[playerOrder[col + scrollOffset]];
            if (text.startsWith(Localizer.getText("plr")))
            text = Localizer.getText("plr").charAt(0) + " " +
                    text.charAt(text.length() - 1);
            // Highlight the current seat during play, or the winner once the result is pending
            // (marker 9).
            if((pendingAction != 9 && (col+scrollOffset) == currentPlayer) || (pendingAction == 9 && (col+scrollOffset)==winnerIndex))
            GfxUtil.setFont(fontHighlight);
            else
            GfxUtil.setFont(0);

            int width = GfxUtil.stringWidth(null, text);
            if (clipString && text.length() > 3) {
            text = text.substring(0, 3) + ".";
            width = GfxUtil.stringWidth(null, text);
            }
            g.setClip(0,0,screenWidth,screenHeight);
            GfxUtil.drawText
            (g, text, columnX + 10 - (width >> 1), 2, 128);
    }

    // Rows are clipped below the header so they scroll under it.
    g.setClip(0, elemHeight + 4, screenWidth, screenHeight);

    int yPos = elemHeight + 6 + scrollPixels;

    int loopStart;
    // While scrolling up, drawing starts one row earlier and 17 pixels higher so the row sliding
    // in is visible.
    if(displayedTop > cursor){
            loopStart = cursor;
            yPos -= 17;
    }
    else
            loopStart = displayedTop;

    // Rows step 18 pixels, except after row 5, where 64 extra pixels hold the upper sum, bonus and
    // upper total, and after the last row, which steps 13.
    for(int row = loopStart; row < 13; row++){
    if(col < 0){
    if(row != 12){
    buttons.setFrame(row * 3);
    buttons.setPosition(columnX + 23 - 10, yPos);
            buttons.draw(g);
    } else {
    wideButton.setFrame(0);
    wideButton.setPosition(columnX + 23 - 15, yPos);
            wideButton.draw(g);
    }
    // The label column prints the three upper-section labels under row 5, splitting a label over
    // two lines when it would pass the 46-pixel column.
    if(row == 5){
    GfxUtil.setFont(fontTitle);
    String label1 = Localizer.getText("usc1") + " ";
    String label2 = Localizer.getText("usc2");

    int width1 = GfxUtil.stringWidth(null, label1);

    if(columnX + width1 + GfxUtil.stringWidth(null, label2) > 46){
    GfxUtil.drawText(g, label1, columnX,yPos+17+1-(labelHeight>>1),0);
    GfxUtil.drawText(g, label2, columnX,yPos+17+1+(labelHeight>>1),0);
    }
    else{
    GfxUtil.drawText(g, label1, columnX, yPos + 17 + 1, 0);
    GfxUtil.drawText(g, label2, columnX + width1, yPos + 17 + 1, 0);
    }

    GfxUtil.drawText(g, Localizer.getText("bon"), columnX, yPos+36,0);

    label1 = Localizer.getText("utot1") + " ";
    label2 = Localizer.getText("utot2");
    width1 = GfxUtil.stringWidth(null, label1);

    if(columnX + width1 + GfxUtil.stringWidth(null, label2) > 46){
    GfxUtil.drawText
           (g, label1, columnX, (yPos + 54) - (labelHeight >> 1), 0);
    GfxUtil.drawText
           (g, label2, columnX, (yPos + 54) + (labelHeight >> 1), 0);
    }
    else{
    GfxUtil.drawText(g, label1, columnX, yPos + 54, 0);
    GfxUtil.drawText(g, label2, columnX + width1, yPos + 54, 0);
    }
    }

    // A double white rule above row 6 separates the upper and lower sections.
    if(row == 6){
            GfxUtil.setColor(g, 0xffffff);
            GfxUtil.fillBox(g, 5, yPos - 10 + 4, screenWidth - 10, 1);
            GfxUtil.fillBox(g, 5, yPos - 10 + 6, screenWidth - 10, 1);
            }
    }
else{
            if(row == 12)
            paintCell(g, columnX + 20 - 20, yPos, col+scrollOffset, row);
    else
    paintCell(g, columnX, yPos, col+scrollOffset, row);
            // Player columns show codes 13, 14 and 17 on the three lines under row 5, centred on
            // the box height.
            if(row == 5){
    paintCell(g, columnX + 20 - 20, yPos + 17 + 1 
    + 8 - (boxImages[1].getHeight()>>1), col+scrollOffset, 13);
    paintCell(g, columnX + 20 - 20, yPos + 36 
    + 8 - (boxImages[1].getHeight()>>1), col+scrollOffset, 14);
    paintCell(g, columnX + 20 - 20, yPos + 54 
    + 8 - (boxImages[1].getHeight()>>1), col+scrollOffset, 17);
    }
            }

    if(row == 5)
            yPos += 64;

            if(row != 12)
    yPos += 18;
    else
            yPos += 13;
    }

    // Below the rows come lower total, upper total and grand total; the player columns draw codes
    // 16, 17 and 15 on the same lines.
    if(col < 0){
    GfxUtil.setFont(fontTitle);

    String label1 = Localizer.getText("ltot1") + " ";
    String label2 = Localizer.getText("ltot2");
    int width1 = GfxUtil.stringWidth(null, label1);
    if(columnX + width1 + GfxUtil.stringWidth(null, label2) > 46){
    GfxUtil.drawText(g, label1, columnX, yPos - (labelHeight >> 1), 0);
    GfxUtil.drawText(g, label2, columnX, yPos + (labelHeight >> 1), 0);
    }
    else{
    GfxUtil.drawText(g, label1, columnX, yPos, 0);
    GfxUtil.drawText(g, label2, columnX + width1, yPos, 0);
    }
    yPos += 18;

    label1 = Localizer.getText("utot1") + " ";
    label2 = Localizer.getText("utot2");
    width1 = GfxUtil.stringWidth(null, label1);
    if(columnX + width1 + GfxUtil.stringWidth(null, label2) > 46){
    GfxUtil.drawText(g, label1, columnX, yPos - (labelHeight >> 1), 0);
    GfxUtil.drawText(g, label2, columnX, yPos + (labelHeight >> 1), 0);
    }
    else{
    GfxUtil.drawText(g, label1, columnX, yPos, 0);
    GfxUtil.drawText(g, label2, columnX + width1, yPos, 0);
    }
    yPos += 18;

    label1 = Localizer.getText("gtot1") + " ";
    label2 = Localizer.getText("gtot2");
    width1 = GfxUtil.stringWidth(null, label1);
    if(columnX + width1 + GfxUtil.stringWidth(null, label2) > 46){
    GfxUtil.drawText(g, label1, columnX, yPos - (labelHeight >> 1), 0);
    GfxUtil.drawText(g, label2, columnX, yPos + (labelHeight >> 1), 0);
    }
    else{
    GfxUtil.drawText(g, label1, columnX, yPos, 0);
    GfxUtil.drawText(g, label2, columnX + width1, yPos, 0);
    }
    }
    else{
    int cellY = yPos + (8 - (boxImages[1].getHeight() >> 1));
    paintCell(g, columnX + 20 - 20, cellY, col+scrollOffset, 16);
    cellY += 18;
    paintCell(g, columnX + 20 - 20, cellY, col+scrollOffset, 17);
    cellY += 18;
    paintCell(g, columnX + 20 - 20, cellY, col+scrollOffset, 15);
    }

    // After the label column, the next x centres the visible player columns in the remaining
    // width, and each column's box within its nameWidth.
    if(col == -1)
    columnX +=
            46 + ((cornerX - (visibleCols * oneBoxWidth)) >> 1) +
            (oneBoxWidth >> 1) - (boxImages[0].getWidth() >> 1);
    else
    columnX += oneBoxWidth;
    }

    paintFlags(g, statusFlags, 0x2b71b6);
    }

    /**
     * Draws scroll arrows at the bottom centre from the bit flags. A bar in colour is painted
     * behind them only when colour is not -1 and some arrow bit is set.
     */
    static private void paintFlags(Graphics g, byte flags, int colour)
    {
        if(colour != -1 && (flags & 15) != 0)
        {
            GfxUtil.setColor(g, colour);
            GfxUtil.fillBox
                (g, 0, screenHeight - 18 - 1, screenWidth, 18 + 1);
        }
        if((flags&1) != 0)
        {
            arrowSprite.setFrame(0);
            arrowSprite.setPosition((screenWidth >> 1) - 4, screenHeight - 18);
            arrowSprite.draw(g);
        }
        if((flags&4) != 0)
        {
            arrowSprite.setFrame(2);
            arrowSprite.setPosition((screenWidth >> 1) - 4,
                                    screenHeight - 9);
            arrowSprite.draw(g);
        }
        if((flags&8) != 0)
        {
            arrowSprite.setFrame(3);
            arrowSprite.setPosition((screenWidth >> 1) - 9 - 4,
                                    screenHeight - 9 - 4);
            arrowSprite.draw(g);
        }
        if((flags&2) != 0)
        {
            arrowSprite.setFrame(1);
            arrowSprite.setPosition((screenWidth >> 1) + 4,
                                    screenHeight - 9 - 4);
            arrowSprite.draw(g);
        }
    }

    /**
     * Shows the result box: the winner's face and name, then the total. A single player sees only
     * the total.
     */
    static private void paintWinner(Graphics g){

    int width = 0;
    String [] table = new String[4];
    int [] sizeTable = new int[4];

    int winId = 0;
    // Strict comparison, so a tie goes to the lowest seat.
    for(int i = 1; i < playerCount + aiCount; i++)
    if(totals[i] > totals[winId])
            winId = i;

    // Stored for paintSummary(), which highlights this column after the game.
    winnerIndex = winId;

    table[0] = Localizer.getText("gz");
    table[1] = Localizer.getText("winp") +
            playerNames[playerOrder[winId]] +
            Localizer.getText("wins");
    table[2] = Localizer.getText("tot");
    table[3] = "" + totals[winId];

    GfxUtil.setFont(0);
    for(int i = 0; i < 4; i++){
    sizeTable[i] = GfxUtil.stringWidth(null, table[i]);
    if(sizeTable[i] > width)
            width = sizeTable[i];
    }

    int fontHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));
    GfxUtil.setColor(g, 0x2b71b6);
    GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    GfxUtil.drawImage(g, headerImages[0], (screenWidth >> 1) -
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1),
              5 + (headerImages[1].getHeight() >> 1), 0);

    GfxUtil.drawImage(g, rightArrow, (screenWidth >> 1) +
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1) + 1,
              5 + (headerImages[1].getHeight() >> 1) -
              (rightArrow.getHeight() >> 1), 0);

    GfxUtil.drawImage(g, headerImages[1], 2,
              screenHeight - (headerImages[1].getHeight() + 2), 0);

    int boxWidth = width + fontHeight;
    int top = (headerImages[1].getHeight() >> 1) + 5 + headerImages[0].getHeight();
    int bottom = (headerImages[1].getHeight() + 2) / 2;
    int textHeight = fontHeight * 3;
    // Several players add one text line for the winner's name.
    if ((playerCount + aiCount) > 1)
            textHeight += fontHeight;
    int boxHeight = textHeight + (25 + fontHeight);
    int x = screenWidth >> 1;
    int y = top + ((screenHeight - top - bottom - boxHeight) >> 1);

    GfxUtil.setColor(g, 0xffffff);
    GfxUtil.fillBox(g, x - (boxWidth >> 1), y - (fontHeight >> 1),
             boxWidth, boxHeight + fontHeight);

    GfxUtil.setColor(g, 0x6db2dc);
    GfxUtil.fillBox(g, x - (boxWidth >> 1) + 1, y - (fontHeight >> 1) + 1,
             boxWidth - 2, boxHeight + fontHeight - 2);

    if((playerCount + aiCount) > 1) {
    int lineY;
    // A computer winner is shown without the congratulations line; a human winner gets it above
    // the name.
    if(playerOrder[winnerIndex] >= playerCount) {
    facesSprite.setFrame(
                        avatarIds[playerOrder[winnerIndex]]);
    facesSprite.setPosition(x - 14, y);
    lineY = y + (25 + fontHeight) + fontHeight;
    }
    else {
    facesSprite.setFrame(0);
    facesSprite.setPosition(x - 14, y);
    lineY = y + (25 + fontHeight);
    GfxUtil.drawText(g, table[0],
             x - (sizeTable[0] >> 1),
             lineY, 128);
    lineY += fontHeight;
    }
    facesSprite.draw(g);
    GfxUtil.drawText(g,table[1],
             x - (sizeTable[1] >> 1),
             lineY, 128);
    lineY += fontHeight;
    GfxUtil.drawText(g, table[2],
             x - (sizeTable[2] >> 1),
             lineY, 128);
    lineY += fontHeight;
    GfxUtil.setFont(fontHighlight);
    GfxUtil.drawText(g, table[3],
             x - (sizeTable[3] >> 1),
             lineY, 128);
    return;
    }
    // Single player: own face, then the label and total.
    facesSprite.setFrame(0);
    facesSprite.setPosition(x - 14, y);
    int lineY = y + (25 + fontHeight);
    facesSprite.draw(g);
    GfxUtil.setColor(g, 0xffffff);
    GfxUtil.drawText(g, table[2],
             x - (sizeTable[2] >> 1), lineY, 128);
    GfxUtil.setFont(fontHighlight);
    GfxUtil.drawText(g, table[3],
             x - (sizeTable[3] >> 1), lineY + fontHeight, 128);
    }

    /**
     * Lists every seat in a three-line box: face and name on the left, running total and last move
     * on the right, with the previous mover shaded. When not all seats fit, the list starts at
     * cursor and wraps.
     */
    static private void paintTurn(Graphics g){

    GfxUtil.setFont(0);
    int elemHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));

    GfxUtil.setColor(g, 0x2b71b6);
    GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    GfxUtil.drawImage(g, headerImages[0], (screenWidth >> 1) -
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1),
              5 + (headerImages[1].getHeight() >> 1), 0);

    GfxUtil.drawImage(g, rightArrow, (screenWidth >> 1) +
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1) + 1,
              5 + (headerImages[1].getHeight() >> 1) -
              (rightArrow.getHeight() >> 1), 0);

    GfxUtil.drawImage(g, headerImages[1], 2,
              screenHeight - (headerImages[1].getHeight() + 2), 0);

    int yStart = (headerImages[1].getHeight() >> 1) + 10 +
        headerImages[1].getHeight();

    // Width is measured on a sample two-digit score so the text column has room for any last gain.
    String lastText = Localizer.getText("lth") + " " + 55;
    int labelWidth = GfxUtil.stringWidth(null, lastText + " ");

    int maxWidth = 0;
    for(int i = 0; i < aiCount + playerCount; i++){
    GfxUtil.setFont(fontLabel);
    int width = GfxUtil.stringWidth(null, playerNames[i]);
    // The widest name under a quarter of the screen sets the name column, with a minimum of 28
    // pixels.
    if (width > maxWidth && width < (screenWidth >> 2))
        maxWidth = width;
    if(28 > maxWidth)
            maxWidth = 28;
    }

    int nameColumn = maxWidth + 6;
    int boxWidth = labelWidth + nameColumn + 31;
    if(boxWidth > screenWidth - 4)
            boxWidth = screenWidth - 4;
    int xStart = (screenWidth >> 1) - (boxWidth >> 1);

    int fullHeight = screenHeight - yStart - headerImages[1].getHeight() - 4;

    int lineHeight = elemHeight * 3;
    int maxLines = fullHeight / lineHeight;

    if(playerCount + aiCount < maxLines)
            maxLines = playerCount + aiCount;

    int y = yStart + ((fullHeight - (maxLines * lineHeight)) >> 1) + (elemHeight >> 1);

    for(int j = 0; j < maxLines; j++){
    int i;
    // Without scrolling seats appear in order; otherwise from cursor, wrapping past the last seat.
    if (maxLines == (playerCount + aiCount)) i = j;
    else if((i = j + cursor) >= (aiCount + playerCount))
            i -= aiCount + playerCount;
    GfxUtil.setFont(fontLabel);

    GfxUtil.setColor(g, 0xffffff);
    GfxUtil.drawBox(g, xStart - 2, y - (elemHeight >> 1), 
            boxWidth + 4, lineHeight);

    if(i == lastPlayer){
            GfxUtil.setColor(g, 0x6db2dc);
            GfxUtil.fillBox(g, xStart - 1, y - (elemHeight >> 1) + 1, 
                    boxWidth + 2, lineHeight - 2);
    }

    String output = playerNames[playerOrder[i]];
    // Names too wide for the column are cut to 3 characters plus ".".
    if (GfxUtil.stringWidth(null, output) > nameColumn - 6) {
        output = output.substring(0, 3) + ".";
    }

    GfxUtil.drawText(g, output, xStart + (nameColumn >> 1), y + lineHeight / 2, 133);

    facesSprite.setPosition(xStart + (nameColumn >> 1) - 14,
                    y + lineHeight / 2 - 25);
    if(playerOrder[i] < playerCount)
            facesSprite.setFrame(0);
    else
            facesSprite.setFrame(avatarIds[playerOrder[i]]);
    facesSprite.draw(g);

    if (i == currentPlayer) GfxUtil.setFont(fontHighlight);
    else GfxUtil.setFont(0);

    int total = totals[i];
    // Running totals do not include the upper bonus, so 35 is added here once the upper sum
    // reaches 63.
    if (upperSum(i) >= 63)
            total += 35;
    GfxUtil.drawText(g, Localizer.getText("tot") + " " + total,
             xStart + nameColumn, y - (elemHeight >> 1), 128);

    int lastY = y + elemHeight;

    String lastLabel = Localizer.getText("lth");
    String lastLine;
    // The last move shows its gain and the icon of the cell filled; the Yahtzee cell uses the wide
    // button.
    if(lastCellTable[i] != -1){
        lastLine = lastLabel + " " + lastGainTable[i];
        if(lastCellTable[i] != 12){
        buttons.setFrame(lastCellTable[i] * 3);
        buttons.setPosition(xStart + boxWidth - 21, lastY + elemHeight + (elemHeight >> 1) - 17);
        buttons.draw(g);
        }
        else{
        wideButton.setFrame(0);
        wideButton.setPosition(xStart + boxWidth - 31, lastY + elemHeight + (elemHeight >> 1) - 12);
        wideButton.draw(g);
        }
    }
    else
        lastLine = lastLabel + " -";

    GfxUtil.drawText(g, lastLine, xStart + nameColumn, lastY - 6, 128);

    y = lastY + (elemHeight << 1);
    }

    paintFlags(g, statusFlags, -1);
    }

    /**
     * Draws the start-order spinner: three names in a clipped window (previous, centre
     * highlighted, next), then, once the spin stops, a line announcing who starts.
     */
    static private void paintSplash(Graphics g){

    String string2 = null;

    GfxUtil.setFont(fontLabel);
    int fontHeight = GfxUtil.fontHeight(GfxUtil.currentFont(g));
    GfxUtil.setFont(0);

    GfxUtil.setColor(g, 0x2b71b6);
    GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    GfxUtil.drawImage(g, headerImages[0], (screenWidth >> 1) -
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1),
              5 + (headerImages[1].getHeight() >> 1), 0);

    GfxUtil.drawImage(g, rightArrow, (screenWidth >> 1) +
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1) + 1,
              5 + (headerImages[1].getHeight() >> 1) -
              (rightArrow.getHeight() >> 1), 0);

    GfxUtil.drawImage(g, headerImages[1], 2,
              screenHeight - (headerImages[1].getHeight() + 2), 0);

    // Names are clipped to the window of the overlay image, which is drawn on top of them.
    g.setClip((screenWidth >> 1) - (rndImage.getWidth() >> 1),
              (screenHeight >> 1) - (rndImage.getHeight() >> 1),
              rndImage.getWidth(),
              rndImage.getHeight());

    GfxUtil.setColor(g, 0x484848);
    g.fillRect(0, 0, screenWidth, screenHeight);

    for(int i = -1; i < 2; i++){

    if(i == 0)
            GfxUtil.setFont(fontHighlight);
    else
            GfxUtil.setFont(0);

    // For i = -1, 0 and 1 this reads seats n-1, 0 and 1, so the highlighted name is
    // playerOrder[0], the first player.
    String name =
            playerNames[playerOrder[(playerCount + aiCount + i)%(aiCount + playerCount)]];
    int width = GfxUtil.stringWidth(null, name);
    int y = (screenHeight >> 1) + (i * ((fontHeight * 3) >> 1)) -
            fontHeight;
    GfxUtil.drawText(g, name,
             (screenWidth >> 1) - (width >> 1), y, 0);
    }
    int xStart = (screenWidth >> 1) - (rndImage.getWidth() >> 1);
    int yStart = (screenHeight >> 1) - (rndImage.getHeight() >> 1);

    GfxUtil.drawImage(g, rndImage, xStart, yStart, 0);

    if(spinTimer<=0){
    g.setClip(0, 0, screenWidth, screenHeight);
    String string1;
    // A localized "fp1" equal to a single space means the sentence has no leading part.
    if (!Localizer.getText("fp1").equals(" ")) {
    string1 = Localizer.getText("fp1") + " " + playerNames[playerOrder[0]] + " " +
    Localizer.getText("fp2");
    }
    else {
        string1 = playerNames[playerOrder[0]] + " " +
                Localizer.getText("fp2");
    }

    int width = GfxUtil.stringWidth(null, string1);
    // Lines wider than 15/16 of the screen split at the first space from the middle on.
    if(width > screenWidth - (screenWidth >> 4)){
    int p;
    for(p = string1.length() >> 1; p < string1.length(); p++)
            if(string1.charAt(p) == ' ')
            break;
    string2 = string1.substring(p, string1.length());
    string1 = string1.substring(0, p);
    }

    yStart = (screenHeight >> 1) + 3 * ((fontHeight * 3) >> 1);

    GfxUtil.drawText(g, string1, screenWidth >> 1, yStart, 5);
    if(string2 != null)
            GfxUtil.drawText(g, string2, screenWidth >> 1, yStart + GfxUtil.fontHeight(null), 5);
    }
    }

    /**
     * Counts 125 ms steps elapsed after the first 7500 ms since stateStartMillis. It leaves
     * paintTimerFlag at 1 unless the count exceeds the current font height, in which case it
     * returns early with the flag as set before.
     */
    private static void finishPaint(Graphics g) {
        int ticks = 0;
        long elapsed = System.currentTimeMillis() - stateStartMillis;
        if (elapsed > 7500L) {
            ticks = (int) ((elapsed - 7500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GfxUtil.applyFont(g, Screen.font);
        int height = GfxUtil.fontHeight(Screen.font);
        if (ticks != 0) {
            if (ticks < height || paintTimerFlag == 1) {
                paintTimerFlag = 0;
            }
            if (ticks > height) {
                return;
            }
        }
        paintTimerFlag = 1;
    }

    public static void paintMenuScreen(Graphics g, boolean forceDraw){
    if(menuMode == 1){
    // The first call after a reset only paints a wait screen and returns; the next call builds and
    // lays out the menu.
    if(splashStep==0){
        // show the wait screen for one frame first
        splashStep=1;
        GfxUtil.setColor(g, 0x6688dd);
        g.fillRect(0,0,screenWidth,screenHeight);
        GfxUtil.setColor(g, 0xffffff);
        String s = Localizer.getText("w");
        GfxUtil.drawText(g, s, (screenWidth - GfxUtil.stringWidth(GfxUtil.currentFont(g), s)) / 2,
                (screenHeight - GfxUtil.fontHeight(GfxUtil.currentFont(g))) / 2, 128);
        return;
    }
        splashStep=0;
        menuMode=0;
        lastMenuFocus=-1;
        menu.clear();
        menu.add(Localizer.getText("h"));
            
        GfxUtil.layout(menu, screenWidth, screenHeight);
    }

    GfxUtil.setColor(g, 0x6688dd);
    // Without a forced draw or a change of selection, only a zero-height fill is made, so the
    // screen stays as it was.
    if(!forceDraw && lastMenuFocus == menu.selected_id) {
        g.fillRect(0,0,screenWidth,0);
        return;
    }
    lastMenuFocus=(byte)menu.selected_id;
    g.fillRect(0,0,screenWidth,screenHeight);
    GfxUtil.setColor(g, 0xffffff);
    menu.draw(g,true,true);
    }

    /**
     * Arrow keys move the menu selection. Any other key clears the menu, stops the screen and sets
     * menuMode so the next paint rebuilds the menu.
     */
    public static void handleMenuKey(int key)
    {
    if(KeyInput.isLeft(key)) {
            menu.moveBy(-1);
            return;
            } else if(KeyInput.isRight(key)) {
            menu.moveBy(1);
            return;
    } else if(KeyInput.isUp(key)) {
            menu.left();
            return;
    } else if(KeyInput.isDown(key)) {
            menu.right();
            return;
    }
    menu.clear();
    collectAndPause();
    Screen.stopAll();
    menuMode = 1;
    }

    /**
     * Stops the sound and opens the result window. The window with 110 is chosen when a human
     * seat's total qualifies for the high-score table; handleMenuCommand() case 110 records those
     * scores.
     */
    private static void showResult() {

        boolean showHigh = false;
    sound.stop();

    // After a cheat the qualification loop is skipped, so showHigh stays false.
    if (cheatActivated == 1) {
            Screen.setWindow(false, 0, 0, 1);
    }
    else {
    for(int i = 0; i < playerCount + aiCount; i++) {
        if(playerOrder[i] < playerCount && Screen.scores.qualifies(totals[i]) != 0) {
                            showHigh = true;
                    }
            }
    }
    if(showHigh) {
        Screen.setWindow(false, 0, 110, 110);
    }
    else {
        Screen.setWindow(false, 0, 1, 1);
    }
    GfxUtil.setFont(0);
    }

    /**
     * Reads the settings written by saveState(): two ints (humans, computers), one tip byte, then
     * eight names, each a length byte and that many chars. A length of 0 or less leaves the slot
     * null.
     */
    public static final void loadState(DataInputStream in){

    StringBuffer sbuf = new StringBuffer();

    try {
    playerCount = in.readInt();
    aiCount = in.readInt();
    tipsOn = in.readByte();
    savedNames = new String[8];
            byte length;
            for (int i = 0; i < 8; i++) {
                    if ((length = in.readByte()) > 0) {
                            for (int j = 0; j < length; j++) {
                                    sbuf.append(in.readChar());
                            }
                            savedNames[i] = sbuf.toString();
                            sbuf.setLength(0);
                    } else {
                            savedNames[i] = null;
                    }
            }

    }
    catch(Exception e){
    // On any read failure the names are dropped, while counts already read stay.
    savedNames = null;
    }
    }

    public static final void saveState(DataOutputStream out){
    try {
            out.writeInt(playerCount);
            out.writeInt(aiCount);
            out.writeByte(tipsOn);
            for (int i = 0; i < 8; i++) {
                    // Default names, unset (none at all after a failed load) or starting with the
                    // player prefix, are saved as length 0, so they are rebuilt in the current language.
                    if(savedNames != null && savedNames[i] != null && !savedNames[i].startsWith(playerPrefix)) {
                        // Length byte then UTF-16 chars, matching loadState(). Write errors are
                        // ignored.
                        out.writeByte(savedNames[i].length());
                        out.writeChars(savedNames[i]);
                    } else {
                        out.writeByte(0x00);
                    }
            }
            }
            catch(Exception e){
            }
    }

    /**
     * Helpers that set the five reroll marks (entries 0-4) of a scoreOptions row.
     */
    private static void fillFive(int[] row, int val) {
    for (int i=0; i<5; i++) row[i] = val;
    }
    private static void markIndex(int[] row, int index) {
    row[index] = 1;
    }
    private static void clearIndex(int[] row, int index) {
    row[index] = 0;
    }
    private static void fillZero(int[] row) {
    fillFive(row, 0);
    }
    private static void fillOne(int[] row) {
    fillFive(row, 1);
    }

    // rates every cell for the ai; index 6 holds the rating, 0-4 mark dice to reroll
    private static void computeOptions(int playerId) {
    // Rates every cell for the seat from the current dice in three passes: a base value,
    // upper-cell ratings, and pattern ratings that set which dice to keep. The early pattern
    // estimates run only before the third roll; the later checks overwrite them when a pattern is
    // already complete.
    int len, len2, i, j;
    int peak = -1;

    int[] faceCount = new int[6];

    for (i=0; i<5; i++) faceCount[dice[i]-1]++;

    // Filled cells are -99 so they lose to any open cell; all dice start marked for reroll.
    for (j=0; j < 13; j++) {
            if (scoreSheet[playerId][j] != -1)
                    scoreOptions[j][6] = -99;
            else
                    scoreOptions[j][6] = cellPriority[j];
            fillOne(scoreOptions[j]);
    }

    // extra sums (count - 3) * face over the open upper cells: the surplus over three of a kind,
    // negative where a face falls short. Example: with only the twos and fives open and dice
    // 2,5,5,5,5, extra = -4 + 5 = 1.
    int extra = 0;
    for (i=0; i<6; i++) {
            if (scoreSheet[playerId][i] == -1)
            extra += (faceCount[i]-3)*(i+1);
    }


    // An open upper cell keeps only its face, rated at count * face * 2. Example: three sixes give
    // 36.
    for (i=0; i<6; i++) {
            if (scoreSheet[playerId][i] == -1) {
            fillZero(scoreOptions[i]);
            for (j=0; j<5; j++) {
                    if (dice[j] != i+1) markIndex(scoreOptions[i], j);
            }
            scoreOptions[i][6] = faceCount[i]*((i+1)*2);
            // With the bonus already secured, 10 is added from the second roll on; otherwise 35 is
            // added when taking this cell now would reach 63.
            if (upperSum(playerId) >= 63) {
            if (rollsTaken >= 2)
            scoreOptions[i][6] += 10;
            }
            else
            if (upperSum(playerId) + faceCount[i]*(i+1) >= 63) {
                    scoreOptions[i][6] += 35;
            }
            // Short of three, the rating drops by (3 - count) * 2 + (5 - i) when extra cannot
            // cover the missing points; each die past three adds 2.
            if (faceCount[i] < 3) {
            if (extra<(3-faceCount[i])*(i+1)) {
                    scoreOptions[i][6] -= (3-faceCount[i])*2+(5-i);
            }
            }
            else if (faceCount[i] > 3) {
            scoreOptions[i][6] += (faceCount[i]-3)*2;
            }
            }
    }

    if (rollsTaken < 3) {
    // Finds the longest run of at most five present faces and rates it len * 6. One die per run
    // face is kept; duplicates and faces outside the run are rerolled. Example: 2,3,4,4,6 gives
    // run 2-4 rated 18, and one 4 and the 6 are rerolled.
    if (scoreSheet[playerId][10] == -1) {/// LARGE STREETS ///
            len = 5;
            while (len > 0) {
                    peak = findRun(len, 0, 0);
                    if (peak == 0) len--;
                    else break;
            }
            if (peak != 0) {
            scoreOptions[10][6] = len*6;
            fillZero(scoreOptions[10]);
            for (i=1; i<7; i++) {
            if (faceCount[i-1] > 0) {
            if (i >= peak && i < (peak+len)) len2 = faceCount[i-1]-1;
            else len2 = faceCount[i-1];
            for (j=0; j<5; j++) {
                    if (dice[j] == i) {
                    if (len2 >= 1) markIndex(scoreOptions[10], j);
                    if (--len2 == 0) break;
                    }
            }
            }
            }
            }
    }/// EOF LARGE STREETS ///

    // Same as above for runs of at most four, rated len * 5.
    if (scoreSheet[playerId][9] == -1) {/// SMALL STREETS ///
            len = 4;
            while (len > 0) {
                    peak = findRun(len, 0, 0);
                    if (peak == 0) len--;
                    else break;
            }
            if (peak != 0) {
            scoreOptions[9][6] = len*5;
            fillZero(scoreOptions[9]);
            for (i=1; i<7; i++) {
            if (faceCount[i-1] > 0) {
            if (i >= peak && i < (peak+len))
                    len2 = faceCount[i-1]-1;
            else
                    len2 = faceCount[i-1];
            for (j=0; j<5; j++) {
            if (dice[j] == i) {
                    if (len2 >= 1)
                            markIndex(scoreOptions[9], j);
                    if (--len2 == 0)
                            break;
            }
            }
            }
            }
            }
    }/// EOF SMALL STREETS ///

    // Keeps the highest face with at least two dice, or any single die, rated face * len. Example:
    // 5,5,2,2,6 keeps the fives at 10.
    if (scoreSheet[playerId][6] == -1) {/// 3OFAKINDs ///
            len = 2;
            i = 0;
            while (len > 0) {
                    for (i=6; i>0; i--) {
                    if (faceCount[i-1] >= len) break;
                    }
                    if (i == 0) len--;
                    else  break;
            }
            if (i != 0) {
            fillZero(scoreOptions[6]);
            scoreOptions[6][6] = i*len;
            for (j=0; j<5; j++) {
                    if (dice[j] != i) markIndex(scoreOptions[6], j);
            }
            }
    }/// EOF 3OFAKINDs ///

    // As above, starting from three alike.
    if (scoreSheet[playerId][7] == -1) {/// 4OFAKINDs ///
            len = 3;
            i = 0;
            while (len > 0) {
                    for (i=6; i>0; i--) {
                    if (faceCount[i-1] >= len) break;
                    }
                    if (i == 0) len--;
                    else break;
            }
            if (i != 0) {
            scoreOptions[7][6] = i*len;
            fillZero(scoreOptions[7]);
            for (j=0; j<5; j++) {
                    if (dice[j] != i) markIndex(scoreOptions[7], j);
            }
            }
    }/// EOF 4OFAKINDs ///

    // Keeps the largest group, starting from four alike, rated 5 * len.
    if (scoreSheet[playerId][12] == -1) {/// YAHTZEE ///
            len = 4;
            i = 0;
            while (len > 0) {
                    for (i=6; i>0; i--) {
                    if (faceCount[i-1] >= len) break;
                    }
                    if (i == 0) len--;
                    else break;
            }
            if (i != 0) {
            scoreOptions[12][6] = 5*len;
            fillZero(scoreOptions[12]);
            for (j=0; j<5; j++) {
                    if (dice[j] != i) markIndex(scoreOptions[12], j);
            }
            }
    }/// EOF YAHTZEE ///

    // Picks a first group (from four alike down, first in dice order) and then the largest other
    // group, rated (min(len, 3) * 24 + len2 * 36) / 6. Example: 3,3,3,5,1 gives first 3 with len
    // 3, second 5 with len2 1, so 18; up to three of each are kept and the 1 is rerolled.
    if (scoreSheet[playerId][8] == -1) {/// FULL HOUSE ///
            for (len=4; len>0; len--) { // take the bigger value first
                    int first;
                    if ((first = findOfAKind(len, 0)) != 0) {
                    for (len2 = len; len2 > 0; len2--) {
                            if ((peak = findOfAKind(len2, first)) > 0) break;
                    }
                    if (len2 != 0) {
                    fillOne(scoreOptions[8]);
                    if (len > 3) len = 3;
                    scoreOptions[8][6] = (len*24+len2*36)/6;
                    int kept = 0;
                    for (j=0; j<5; j++) {
            if (dice[j] == first && kept < 3) {
                        clearIndex(scoreOptions[8], j);
                        kept++;
            }
                    }
                    kept = 0;
                    for (j=0; j<5; j++) {
            if (dice[j] == peak && kept < 3) {
                        clearIndex(scoreOptions[8], j);
                        kept++;
            }
                    }
                    break;
                    }
                    }
            }
    }/// EOF FULL HOUSE ///
    }


    // From here on the checks run after every roll. A finished small street rates 30 and marks for
    // reroll the first die that is duplicated or outside the four-face run.
    if (scoreSheet[playerId][9] == -1 && findRun(4, 0, 0) != 0) {/// LATE SMALL STREETS ///
                    peak = findRun(4, 0, 0);
                    for (i=0; i<5; i++) {
                    if (faceCount[dice[i]-1] > 1 || dice[i] < peak || dice[i] > peak+3) {
                    markIndex(scoreOptions[9], i);
                    break;
            }
            }
                    scoreOptions[9][6] = 30;
    }/// EOF LATE SMALL STREETS ///

    // A finished large street rates 40 and keeps every die.
    if (scoreSheet[playerId][10] == -1 && findRun(5, 0, 0) != 0) {/// LATE LARGE STREETS ///
                    scoreOptions[10][6] = 40;
                    fillZero(scoreOptions[10]);
    }/// EOF LATE LARGE STREETS ///

    // From the second roll on, chance rates the dice sum, halved when below 20, and rerolls dice
    // under 4. Example: a sum of 17 rates 8.
    if (scoreSheet[playerId][11] == -1 && rollsTaken >= 2) {/// LATE CHANCE ///
                    scoreOptions[11][6] = sumDice();
                    if (scoreOptions[11][6]<20) scoreOptions[11][6] /= 2;
                    fillZero(scoreOptions[11]);
                    for (i=0; i<5; i++) {
            if (dice[i] < 4) {
                    markIndex(scoreOptions[11], i);
            }
                    }
    }/// EOF LATE CHANCE ///

    // A finished full house rates 25 and keeps every die.
    if (scoreSheet[playerId][8] == -1) {/// LATE FULL HOUSE ///
            if ((i = findOfAKind(3, 0)) != 0) {
            if (findOfAKind(2, i) != 0) {
                    scoreOptions[8][6] = 25;
                    fillZero(scoreOptions[8]);
            }
            }
    }/// EOF LATE FULL HOUSE ///

    if (scoreSheet[playerId][6] == -1) {/// LATE THREE OF A KIND ///
            if ((i = findOfAKind(3, 0)) != 0) {
            scoreOptions[6][6] = sumDice();
            fillZero(scoreOptions[6]);
            for (j=0; j<5; j++) {
            if (i!=dice[j]) markIndex(scoreOptions[6], j);
            }
            }
    }/// EOF LATE THREE OF A KIND ///

    // The sum plus 1 makes four of a kind beat three of a kind for the same dice.
    if (scoreSheet[playerId][7] == -1) {/// LATE FOUR OF A KIND ///
            if ((i = findOfAKind(4, 0)) != 0) {
            scoreOptions[7][6] = sumDice()+1;
            fillZero(scoreOptions[7]);
            for (j=0; j<5; j++) {
            if (i!=dice[j]) markIndex(scoreOptions[7], j);
            }
            }
    }/// EOF LATE FOUR OF A KIND ///

    // Five alike go to an open Yahtzee cell at 150; if that cell is filled it is ruled out with
    // -99.
    if (findOfAKind(5, 0) != 0) {
            if (scoreSheet[playerId][12] != -1) {
                    scoreOptions[12][6] = -99;
                    return;
            }
            scoreOptions[12][6] = 150;
    }
    }

    /**
     * Picks the highest-rated cell and stores it in bestPick. Scanning from 12 down with >= lets
     * ties go to the lowest index; ratings of 10 on cells 2 and 9 pick 2.
     */
    private static void chooseBestCell(int playerId) {
    int j;
    int peak;
    computeOptions(playerId);
    j = 0;
    peak = -99;
    for (int i=12; i>=0; i--)
            if (scoreOptions[i][6] >= peak) {
                    j=i;
                    peak = scoreOptions[i][6];
    }
    bestPick = j;
    }

    /**
     * Same choice as chooseBestCell(), but commits the cell at once.
     */
    private static void pickCell(int playerId) {
    int j;
    int peak;
    computeOptions(playerId);
    j = 0;
    peak = -99;
    for (int i=12; i>=0; i--)
            if (scoreOptions[i][6] >= peak) {
                    j=i;
                    peak = scoreOptions[i][6];
    }
    commitCell(playerId, j);
    }

    /**
     * Runs one step of a computer roll every 6 ticks (2 for quick steps): choose a target, set the
     * hold of dice 0-4 one per step, then roll again or commit. rollStep starts at 5 on entering
     * state 0, so the first step of a turn rolls at once.
     */
    private static void tickRoll(int playerId) {
    if (--rollTimer > 0) return;
    rollTimer = 6;
    redrawFlags |= 1;

    // A target is chosen only after a roll; otherwise bestPick keeps its previous value for this
    // pass.
    if (rollStep < 0) { // to pick target
    rollStep = 0;
    if (rollsTaken != 0)
            chooseBestCell(playerId);
    rollTimer /= 3;
    return;
    }
    // A die is held when the target cell's row marks it 0 (keep).
    if (rollStep < 5) {
            setHeld(rollStep, (scoreOptions[bestPick][rollStep] == 0));
            rollStep++;
            rollTimer /= 3;
            // When no reroll will follow, the chosen cell is shown with its tooltip after die 3 is
            // set, with a longer pause.
            if (rollStep == 4 && (allHeld() || rollsTaken >= 3)) {
            // point at the chosen cell
            focusIndex = 12+bestPick;
            messageTimer = 10;
            rollTimer = 6; // show destination for longer
            return;
            }
    }
    else { // for this roll we are done
            // If every die is held or three rolls are used the target is committed; otherwise the
            // dice roll again and update() returns to state 1 afterwards.
            rollStep = -1;
            if (allHeld() || rollsTaken >= 3) {
                    pickCell(playerId);
                    return;
            }
            // go on rolling
            pendingAction = 1;
            setState(2);
    }
    }

    
    /**
     * True only if all five dice are held.
     */
    private static boolean allHeld() {
    int i;
    boolean all = true;
    for (i=0; i<5; i++) if (!held[i]) all = false;
    return all;
    }

    // returns the first value of a run of len values outside [skipFrom, skipFrom+skipCount), or 0
    private static int findRun(int len, int skipFrom, int skipCount) {
    // The face counts come from the current dice, not from a caller's table.
    int[] faceCount = new int[6];
    for (int i=0; i<5; i++) faceCount[dice[i]-1]++;

    // Tries start faces 1..6, and the inner loop never passes face 6. Example: dice 1,3,4,5,6 with
    // len 4: start 1 fails at face 2, start 3 finds 3-6 and returns 3. With skipCount 0, as in
    // every call here, nothing is skipped.
    int i = 1;
    int j = 0; // run found
    while (i < 7) {
            if (i>=skipFrom && i<skipFrom+skipCount) { i++; continue; }
            for (j=0; j<len && i-1+j<=5; j++) {
                    if (faceCount[i-1+j] == 0) break;
            }
            if (j == len) {
            return i;
    }
            i++;
    }
    return 0;
    }

    /**
     * Returns the face of the first die, in dice order, whose face appears at least multiple times
     * and differs from excluding; otherwise 0. Example: 2,6,6,2,2 with multiple 2 gives 2, and
     * with excluding 2 gives 6.
     */
    private static int findOfAKind(int multiple, int excluding) {
    int[] faceCount = new int[6];
    for (int i=0; i<5; i++) faceCount[dice[i]-1]++;

    for (int i=0; i<5; i++) {
            if (dice[i] != excluding && faceCount[dice[i]-1] >= multiple) {
            return dice[i];
            }
    }
    return 0;
    }

    /**
     * Sum of the five faces, 5..30.
     */
    private static int sumDice() {
    int sum = 0;
    for (int i=0; i<5; i++) {
            sum += dice[i];
    }
    return sum;
    }

    /**
     * Sum of cells 0-5, with empty cells (-1) counting nothing.
     */
    static private int upperSum(int player){

    int sum = 0;
    for(int i = 0; i < 6; i++){
            if(scoreSheet[player][i] != -1)
            sum += scoreSheet[player][i];
    }
    return sum;
    }

    /**
     * Sum of cells 6-12, with empty cells counting nothing.
     */
    static private int lowerSum(int player){

    int sum = 0;

    for(int i = 6; i < 13; i++){
    if(scoreSheet[player][i] != -1)
            sum += scoreSheet[player][i];
    }
    return sum;
    }

    /**
     * Writes the cell's score for the seat, points focus and tooltip at it, clears the roll, and
     * enters state 6 so update() passes the turn. pendingAction 0 only keeps the countdown
     * running.
     */
    static private void commitCell(int player, int cell){
        focusIndex = 12 + cell;
        messageTimer = 10;
    // Lower cells that do not score (state 2) are filled with 0. Upper cells always take
    // cellScore, which is 0 when no die shows the face.
    if(cell > 5 && cellState[cell] != 1){
            scoreSheet[player][cell] = 0;
            lastGainTable[player] = 0;
    }
    else{
            scoreSheet[player][cell] = cellScore[cell];
            totals[player] += cellScore[cell];
            lastGainTable[player] = cellScore[cell];
            // A further five-alike roll placed in an upper cell adds 50 to the Yahtzee cell once
            // it already holds points.
            if(yahtzeeFlag && cell <= 5 && scoreSheet[player][12] > 0){
            scoreSheet[player][12] += 50;
            totals[player] += 50;
            lastGainTable[player] += 50;
            }
    }
    lastCellTable[player] = cell;
    cellState[cell] = 0;
    resetRollState();
    pendingAction = 0;
    setState(6);
    }

    /**
     * When the locale differs from the last one seen, default names are rebuilt in the new
     * language, the prefix is updated and the localized button is reloaded.
     */
    private static void checkNameChange() {
        if (sLocaleOld != Localizer.getLocale()) {
            sLocaleOld = Localizer.getLocale();
            if (savedNames != null) {
                for (int i=0; i<8; i++) {
                    // Empty slots and names with the old prefix become the new prefix plus the
                    // slot number, from 1 to 8.
                    if (savedNames[i] == null ||
                    savedNames[i].startsWith(playerPrefix)) {
                        savedNames[i] = Localizer.getText("plr") + " " + (i+1);
                    }
                }
            }
        
            // Default player names keep their last character as the number after the new prefix.
            if (playerNames != null) { 
                for (int i=0; i<8; i++)
                if (playerNames[i] != null &&
                playerNames[i].startsWith(playerPrefix))
                    playerNames[i] = Localizer.getText("plr") + " " + playerNames[i].charAt(playerNames[i].length()-1);
            }
        
            playerPrefix = Localizer.getText("plr");
            loadLocalizedButton();
        }
    }

    /**
     * Handles a selected menu item and returns the id the menu system should go to, with 1 by
     * default. Cases that rebuild Screen.sequence call refreshMenu() so the count and selection
     * match the new list.
     */
    public static int handleMenuCommand(int menuId, int elementId) {
    switch(elementId){
    case 2:
    case 4:
            checkNameChange(); Screen.redraw(); return 2; //back, quit
    case 55:
            checkNameChange();
            // Player setup: -1 entries bound the list, which holds the names item, the humans and
            // computers counters, and back.
            Screen.sequence = new byte[] { -1, 58, 56, 57, 1, -1 }; refreshMenu();
            return 55;      
    case 56:
    case 57:
            return menuId;// managed in menu handle input
    case 58:
            // Fills empty slots with default names before listing one entry per human. Example:
            // two humans give [-1, 2, 80, 90, 91, 55, -1].
            if (savedNames == null) {
            savedNames = new String[8];
            }
            for (int i=0; i<8; i++) {
            if (savedNames[i] == null) savedNames[i] =
                    Localizer.getText("plr") + " " + (i+1);
            }
            Screen.sequence = new byte[playerCount+5];
            Screen.sequence[playerCount+4] = -1;
            Screen.sequence[0] = -1; Screen.sequence[1] =
            2; Screen.sequence[2] = 80;
            Screen.sequence[playerCount+3] = 55;
            for (int i=0; i<playerCount; i++)
            Screen.sequence[3+i] = (byte)(90+i);
            refreshMenu(); Screen.sequenceIndex=1; return 58;
    case 59:
            // Flips tips between 0 and 1.
            if(tipsOn == 1)
            tipsOn = 0;
    else
            tipsOn = 1;
    Screen.redraw();
    return menuId;
    case 60:
            // Options list: sound, tips, language and back.
            Screen.sequence = new byte[] { -1, 10, -1, 59, 12, 1, -1 };
    refreshMenu();
    return 60;
    case 90: case 91: case 92: case 93: case 94: case 95:
    case 96: case 97:
    // Begins editing the slot of item 90 + n with that slot's saved name; needsReset makes the
    // first key clear it.
    if (nameEditing == 0) {
        needsReset = true;
        editingSlot = elementId;
        startEditing(savedNames[elementId-90]);
        nameEditing=1;
    }
            return menuId;
    case 110:
            // Every human seat whose total qualifies is added under its name, then the table is
            // flushed.
            for (int i=0; i<playerCount+aiCount; i++)  {
            if (Screen.scores.qualifies(totals[i]) != 0 && playerOrder[i] < playerCount) {
                    scores.add(playerNames[playerOrder[i]],totals[i]);
            }
            }
            scores.flush();
            return 40;
    }
    return 1;
    }

    /**
     * Counts the non-negative entries (the -1 bounds are not items) and selects index 1.
     */
    static private void refreshMenu() {
    Screen.itemCount = 0;
    for (int i=0; i<Screen.sequence.length; i++)
            if (Screen.sequence[i] >= 0) Screen.itemCount++;
    Screen.sequenceIndex=1;
    }

    /**
     * Handles a key on the item elementId. On setup, Up and Down change the focused counter; on
     * the names page it drives multi-tap editing; everything else is passed to Screen.step(). It
     * always returns -1.
     */
    public static int handleMenuInput(int pressedKey, int elementId) {
    switch(elementId){            
    case 55:
    if (Screen.sequence[Screen.sequenceIndex] == 56) {
            if (KeyInput.isUp(pressedKey)) {
            // Humans cycle 1..8, and computers are then cut so the total stays at most 8. Example:
            // 3 humans and 5 computers, with humans raised to 4, leave 4 computers.
            if(--playerCount < 1) playerCount = 8;
            }
            else if(KeyInput.isDown(pressedKey)) {
            if(++playerCount > 8) playerCount = 1;
            }
            while(aiCount > 8 - playerCount) aiCount--;
    }
    else if (Screen.sequence[Screen.sequenceIndex] == 57) {
            if(KeyInput.isUp(pressedKey)) {
            // Computers cycle 0..(8 - humans) with wraparound.
            if(--aiCount < 0) aiCount = 8 - playerCount;
            }
            else if(KeyInput.isDown(pressedKey)) {
            if(++aiCount > 8 - playerCount) aiCount = 0;
            }
    }
    Screen.step(pressedKey, Screen.sequence, (byte)0);
            break;
    case 58:
    if (nameEditing == 1) {
            // fire, special keys and '#' finish editing, '5' types a letter
            if (KeyInput.isFire(pressedKey) || KeyInput.isSpecial(pressedKey) || pressedKey == 35) {
            // A finishing key with code 53 is typed instead of ending the edit.
            if (pressedKey != 53) {
                    String s = commitName();
                    // An empty result keeps the old name.
                    if (s.length() > 0) savedNames[editingSlot-90] = s;
                    nameEditing = 0;
            }
            else typeKey(pressedKey);
            } else typeKey(pressedKey);
    } else {
            // At index 3, the first name entry, Left is taken one extra step back before stepping.
            if (Screen.sequenceIndex == 3 && KeyInput.isLeft(pressedKey)) {
            Screen.sequenceIndex--;
            }
            Screen.step(pressedKey, Screen.sequence, (byte)0);
            // Index 2 holds item 80 in the sequence built for case 58, so focus is stepped on
            // again rather than left there.
            if (Screen.sequenceIndex == 2) {
            Screen.step(56, Screen.sequence, (byte)0);
            }
    }
            break;
    default:
            Screen.step(pressedKey, Screen.sequence, (byte)0);
    }
    return -1;
    }

    /**
     * Moves the three backdrop layers and draws the faces and header. Layer 0 bounces with speed
     * falling toward the edges, and layers 1 and 2 follow at a half and a third of its offset,
     * which gives depth.
     */
    private static void paintBackdrop(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        bounceOffset[0] += bounceVel[0];
        bounceOffset[1] += bounceVel[1];

        if(bounceOffset[0] != 0) {
        // Horizontal speed is 6 minus a part proportional to |offset| over half the width, with
        // the sign kept. Example, width 176: offset 42 gives 4200 / 85 = 49, 49 * 6 / 100 = 2, so
        // a speed of 4.
        bounceVel[0] = (6 - Math.abs(bounceOffset[0] * 100) /
                ((screenWidth >> 1) - 3) *
                 6 / 100) *
                        (bounceVel[0] / Math.abs(bounceVel[0]));
        // At speed 0 the direction points back toward the centre, so the layer turns around.
        if (bounceVel[0] == 0) bounceVel[0] =
        (Math.abs(bounceOffset[0])/bounceOffset[0])*-1;
        // Vertical motion works the same way around a quarter of the screen height, with top speed
        // 3.
        bounceVel[1] = (3 - Math.abs((bounceOffset[1] - (screenHeight >> 2)) * 100) /
                ((screenHeight >> 1) - (screenHeight >> 2) - 3) *
                 3 / 100) * (bounceVel[1] / Math.abs(bounceVel[1]));

        if (bounceVel[1] == 0) bounceVel[1] =
        Math.abs(bounceOffset[1] - (screenHeight >> 2)) /
            (bounceOffset[1] - (screenHeight >> 2)) * -1;
    }

    for(int i = 1; i < 3; i++) {
        bounceOffset[(i * 2) + 0] = bounceOffset[0] / (i + 1);
        bounceOffset[(i * 2) + 1] = bounceOffset[1] / (i + 1);
    }

    GfxUtil.setColor(g, 0x2b71b6);
    GfxUtil.fillBox(g, 0, 0, screenWidth, screenHeight);

    // Faces 4-7 use the third layer and faces 1-3 the second. Drawing from 7 down puts face 0 on
    // top.
    for(int i = 7; i >= 0; i--) {
    int index;

    if(i > 3)
                    index = 2;
    else if(i > 0)
                    index = 1;
    else
                    index = 0;

    GfxUtil.drawImage(g, faceImages[index],
              facePos[(i * 2) + 0] + bounceOffset[(index * 2) + 0] -
                          (faceImages[index].getWidth() >> 1),
                      facePos[(i * 2) + 1] + bounceOffset[(index * 2) + 1] -
                          (faceImages[index].getHeight() >> 1), 0);
    }

    GfxUtil.drawImage(g, headerImages[0], (screenWidth >> 1) -
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1),
              5 + (headerImages[1].getHeight() >> 1), 0);

    GfxUtil.drawImage(g, rightArrow, (screenWidth >> 1) +
              (headerImages[0].getWidth() >> 1) -
              (rightArrow.getWidth() >> 1) + 1,
              5 + (headerImages[1].getHeight() >> 1) -
              (rightArrow.getHeight() >> 1), 0);
    GfxUtil.drawImage(g, headerImages[1], 2,
              screenHeight - (headerImages[1].getHeight() + 2), 0);
    }

    /**
     * Draws the current menu sequence between the header and footer images, then returns true.
     */
    public static boolean paintScript(Graphics g) {
    GfxUtil.setFont(0);
    
    Screen.drawMenu(g, Screen.sequence, 
                    0, headerImages[1].getHeight()+headerImages[0].getHeight(),
                    screenWidth, screenHeight - 
                    (headerImages[1].getHeight()+headerImages[0].getHeight())-
                    (headerImages[1].getHeight() * 3) / 2,
                    1, 0xffffff, 0xffffff, Screen.itemCount);
    
    return true;
    }

    /**
     * Label text for a menu item id. Item 55 depends on menuId, the counters show their values, a
     * slot being edited shows the typing text, and unknown ids give "G".
     */
    public static String menuLabel(int itemId, int menuId) {
    switch (itemId) {
    case 55:
    if (menuId == 1) return Localizer.getText("pl");
    return Localizer.getText("mba");

    case 56:
    return "< " + Localizer.getText("plrs") + " " + playerCount + " >";
    case 57:
    return "< " + Localizer.getText("ais") + " " + aiCount + " >";
    case 80:
    return Localizer.getText("pln");
    case 90: case 91: case 92: case 93: case 94: case 95:
        case 96: case 97:
        if (nameEditing==1 && itemId == editingSlot) {
            return typingText();
        }
        return savedNames[itemId - 90];
    case 10: {            
                return (new StringBuffer(Localizer.getText("mso")).append(" ").append(Screen.soundSetting == 1 ? Localizer.getText("off") : 
                  Localizer.getText("on"))).toString();
    }
    case 12:
        return Localizer.getText("mla");
    case 58:
        return Localizer.getText("mre");
    case 59:
           return (new StringBuffer(Localizer.getText("tip")).append(" ").append(tipsOn == 0? Localizer.getText("off") : 
                Localizer.getText("on"))).toString();
    case 2:
        return Localizer.getText("mst");
    case 1:
        return Localizer.getText("mba");
    case 60:
        return Localizer.getText("opt");
    default:
        return "G";
    }
    }

    /**
     * Called on every label draw, so it also acts as the typing clock. Once pauseTicks reaches 0,
     * a pending letter settles while the name is under 9 characters; the bar blinks on an 11-step
     * cycle, and a pending letter is always shown.
     */
    private static String typingText() {
    if (pauseTicks==0) {
            if (cursorMark != "|" && typedName.length() < 9) {
                    typedName = typedName+cursorMark;
                    cursorMark = "|";
                    repeatCount = 0;
            lastKey = -1;
            }
    }
    else {
            pauseTicks--;
    }
    blinkCounter--;
    if (blinkCounter < 0) blinkCounter = 10;
    if (blinkCounter > 5 || cursorMark != "|") {
            return typedName + cursorMark;
    }
    return typedName + " ";
    }


    /**
     * Drops a pending letter if there is one; otherwise removes the last settled character. It
     * also resets the repeat tracking so the next key starts fresh.
     */
    private static String backspace() {
    if (cursorMark != "|") {
            cursorMark = "|";
    }
    else {
            String s = "";
            for (int i=0; i<typedName.length()-1; i++) {
                    s=s+typedName.charAt(i);
            }
            typedName = s;
    }
    repeatCount = 0;
    lastKey = -1;
    return typedName+cursorMark;
    }

        /**
         * Settles any pending letter and returns the full name.
         */
        private static String commitName() {
            if (cursorMark != "|") {
                typedName = typedName+cursorMark;
            }
            return typedName; 
        }

    /**
     * Names shorter than 10 characters start with the bar shown.
     */
    private static void startEditing(String name) {
        if (name.length() < 10) {
            cursorMark = "|";
        }
        else cursorMark = "";
        typedName = name;
        }

    /**
     * Handles one key during name entry. A key not in keyCodes deletes; the same key again cycles
     * its letters, and a new key first settles the pending letter. Example: the first key code
     * three times gives 'c', and a fourth gives 'A'.
     */
    private static String typeKey(int key) {
    if (needsReset) {
            typedName = "";
            cursorMark = "|";
            needsReset = false;
    }
    int i = 0;
    for (; i<keyCodes.length; i++) {
        if (key == keyCodes[i]) break;
    }

    if (i == keyCodes.length) {
            backspace();
            return typedName + cursorMark;
    }


    if (lastKey == key) {
            repeatCount++;
    }
    else {
            repeatCount = 0;
            if (cursorMark != "|" && typedName.length() < 9) {
            typedName = typedName+cursorMark;
            }
    }
    // repeatCount modulo the letter count wraps the cycle, so a long run of presses keeps cycling.
    cursorMark = String.valueOf(keyLetters[i].charAt(repeatCount%keyLetters[i].length()));
    // The letter settles after 15 typingText() calls without another press.
    pauseTicks = 15;

    lastKey = key;
    return typedName + cursorMark;
    }

}
