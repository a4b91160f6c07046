// The native half of among.us.jwork.jworkNativeActivity: the round, the roles, the bots and the
// phases that the Java overlay shows. NativeActivity calls ANativeActivity_onCreate, which starts
// the game thread; the Java side calls the JNI functions below. Nothing is drawn: the renderer's
// switches are only kept.
#include <jni.h>
#include <android/native_activity.h>

#include <atomic>
#include <chrono>
#include <cmath>
#include <mutex>
#include <random>
#include <string>
#include <thread>
#include <vector>

namespace {

enum State { NoteIdentity, Killing, Talking, Talked, Voting, VotedResult, GameOver };

// Times count the Java timer's 0.1 s ticks.
const int identityTime = 30;
const int noteTime = 20;
const int maxActionTime = 100;
const int startTaskTime = 1200;

const int roleNum = 6;
const int colorNum = 8;
const jint colorArr[colorNum] = {
    (jint) 0xffd02020, (jint) 0xff2050e0, (jint) 0xff20a040, (jint) 0xffe0c020,
    (jint) 0xffe07010, (jint) 0xff8030c0, (jint) 0xff20c0c0, (jint) 0xffe060a0};
const char* const numberNames[] = {"①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨"};

const float mapOrigin = -10;
const float mapSize = 20;
const int nullPosY = -1000;
const float killCoolTimeLong = 10;
const float reportCoolTimeLong = 15;
const float targetDistSq = 4;

const float walkSpeed = 3;        // map units a second
const float turnPerPixel = 0.3f;  // degrees a pixel
const float hearing = 8;
const float stepTime = 0.4f;
const float sight = 8;
const float repairTime = 4;
const float arriveDist = 0.3f;
const float spawnRadius = 1.5f;
const float pi = 3.14159265f;
const auto frameTime = std::chrono::milliseconds(33);

const int sceneNum = 3;
const int taskNum = 6;
struct Scene {
    float tasks[taskNum][2];
    float spawn[2];
};
const Scene scenes[sceneNum] = {
    {{{-7, -7}, {0, -8}, {7, -6}, {-6, 5}, {2, 4}, {7, 7}}, {0, 0}},
    {{{-8, 0}, {-4, -7}, {4, -7}, {8, 0}, {4, 7}, {-4, 7}}, {0, 0}},
    {{{-8, -8}, {8, -8}, {-2, -3}, {3, 2}, {-8, 8}, {8, 8}}, {0, 6}},
};

struct Role {
    float x = 0, y = 0, heading = 0;
    bool alive = true, hidden = false;
    float stepAcc = 0;
    int step = 0;
    float cool = 0;           // the killer bot's kill cooldown
    float targetX = 0, targetY = 0;
    bool hasTarget = false;
    int task = -1;            // the task this bot walks to or repairs
    bool repairing = false;
    float repair = 0;
    float delay = 0;          // seconds before this bot acts in a meeting
    bool acted = false;
    int advise = -1, vote = -1;
    std::string text;
};

struct Kill {
    int killer, victim;
    float x, y;
    bool found = false;
    bool witness[roleNum] = {};
};

struct World {
    int scene = 0;
    int seatForScene[sceneNum] = {-1, -1, -1};
    int player = 0;
    int playerColor = 0;
    jint roleColor[roleNum] = {};
    Role roles[roleNum];
    bool taskFine[taskNum] = {};
    int killer = 0;
    int state = NoteIdentity;
    int timeAcc = 0, timeDec = identityTime, taskTime = startTaskTime;
    bool timerContr = false, moveDown = false;
    float playerCool = -1;
    int playerTask = -1;
    float playerRepair = 0;
    bool playerActed = false;
    std::vector<Kill> kills;
    bool voteValid = false;
    std::string voteStr;
    // Renderer state: kept for a renderer to read.
    int androidVersion = 0;
    bool avoidQuake = false, clearScreen = false;
    float camera[5] = {};
};

std::recursive_mutex mtx;
World w;
std::mt19937 rng{std::random_device{}()};
JavaVM* vm = nullptr;
jobject activityRef = nullptr;
std::thread gameThread;
std::atomic<bool> running{false};
std::atomic<bool> iniOK{false};
float scrW = 0, scrH = 0;

int randomInt(int n) { return std::uniform_int_distribution<int>(0, n - 1)(rng); }
float randomFloat(float a, float b) { return std::uniform_real_distribution<float>(a, b)(rng); }

float distSq(float x0, float y0, float x1, float y1) { return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1); }

bool isGood(int i) { return w.roles[i].alive && i != w.killer; }

// Calls a method of the activity; its class comes from the object, so the app's loader finds it.
jmethodID activityMethod(JNIEnv* env, const char* name, const char* sig) {
    jclass cls = env->GetObjectClass(activityRef);
    jmethodID m = env->GetMethodID(cls, name, sig);
    env->DeleteLocalRef(cls);
    return m;
}

void callVoid(JNIEnv* env, const char* name) {
    env->CallVoidMethod(activityRef, activityMethod(env, name, "()V"));
}

void setKillGoodUI(JNIEnv* env, bool end, bool seen, int killer, int victim, float x, float y, float endX) {
    env->CallVoidMethod(activityRef, activityMethod(env, "setKillGoodUI", "(ZZIIFFF)V"),
                        (jboolean) end, (jboolean) seen, killer, victim, x, y, endX);
}

void finishTask(JNIEnv* env, int task) {
    w.taskFine[task] = true;
    int fine = 0;
    for (bool f : w.taskFine) fine += f;
    env->CallVoidMethod(activityRef, activityMethod(env, "setMapTaskGreen", "(IF)V"), task, (float) fine / taskNum);
}

void readScreenSize(JNIEnv* env) {
    jobject wm = env->CallObjectMethod(activityRef, activityMethod(env, "getWindowManager", "()Landroid/view/WindowManager;"));
    jclass wmClass = env->GetObjectClass(wm);
    jobject display = env->CallObjectMethod(wm, env->GetMethodID(wmClass, "getDefaultDisplay", "()Landroid/view/Display;"));
    jobject loader = env->CallObjectMethod(activityRef, activityMethod(env, "getClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass loaderClass = env->GetObjectClass(loader);
    jstring pointName = env->NewStringUTF("android.graphics.Point");
    jclass pointClass = (jclass) env->CallObjectMethod(
        loader, env->GetMethodID(loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), pointName);
    jobject point = env->NewObject(pointClass, env->GetMethodID(pointClass, "<init>", "()V"));
    jclass displayClass = env->GetObjectClass(display);
    env->CallVoidMethod(display, env->GetMethodID(displayClass, "getRealSize", "(Landroid/graphics/Point;)V"), point);
    scrW = (float) env->GetIntField(point, env->GetFieldID(pointClass, "x", "I"));
    scrH = (float) env->GetIntField(point, env->GetFieldID(pointClass, "y", "I"));
    for (jobject ref : {(jobject) wm, (jobject) wmClass, display, loader, (jobject) loaderClass, (jobject) pointName,
                        (jobject) pointClass, point, (jobject) displayClass}) {
        env->DeleteLocalRef(ref);
    }
}

void loadScene(int i) {
    w.scene = i;
    if (w.seatForScene[i] < 0) w.seatForScene[i] = randomInt(roleNum);
    w.player = w.seatForScene[i];
    for (int seat = 0, color = 0; seat < roleNum; seat++) {
        if (seat == w.player) {
            w.roleColor[seat] = colorArr[w.playerColor];
        } else {
            if (color == w.playerColor) color++;
            w.roleColor[seat] = colorArr[color++ % colorNum];
        }
    }
}

void reset() {
    const Scene& s = scenes[w.scene];
    for (int i = 0; i < roleNum; i++) {
        w.roles[i] = Role();
        w.roles[i].x = s.spawn[0] + spawnRadius * std::cos(2 * pi * i / roleNum);
        w.roles[i].y = s.spawn[1] + spawnRadius * std::sin(2 * pi * i / roleNum);
    }
    for (bool& f : w.taskFine) f = false;
    w.killer = randomInt(roleNum);
    w.roles[w.killer].cool = killCoolTimeLong;
    w.playerCool = -1;
    w.playerTask = -1;
    w.playerActed = false;
    w.kills.clear();
    w.voteValid = false;
    w.voteStr.clear();
    w.state = NoteIdentity;
    w.timeAcc = 0;
    w.timeDec = identityTime;
    w.taskTime = startTaskTime;
    w.timerContr = false;
    w.moveDown = false;
}

void resetDelays() {
    w.playerActed = false;
    for (Role& r : w.roles) {
        r.acted = false;
        r.delay = randomFloat(1, 6);
    }
}

// role i killed by killer where it stands; the living roles within sight, the killer aside, saw it.
void kill(int killer, int victim) {
    Role& v = w.roles[victim];
    v.alive = false;
    Kill k{killer, victim, v.x, v.y};
    for (int i = 0; i < roleNum; i++) {
        k.witness[i] = i != killer && w.roles[i].alive && distSq(w.roles[i].x, w.roles[i].y, v.x, v.y) <= sight * sight;
    }
    w.kills.push_back(k);
}

void walk(JNIEnv* env, Role& r, float dt) {
    float rad = r.heading * pi / 180;
    r.x = std::fmin(std::fmax(r.x + std::sin(rad) * walkSpeed * dt, mapOrigin), mapOrigin + mapSize);
    r.y = std::fmin(std::fmax(r.y - std::cos(rad) * walkSpeed * dt, mapOrigin), mapOrigin + mapSize);
    const Role& p = w.roles[w.player];
    float d = std::sqrt(distSq(r.x, r.y, p.x, p.y));
    r.stepAcc += dt;
    if (r.stepAcc >= stepTime) {
        r.stepAcc -= stepTime;
        if (d < hearing) {
            env->CallVoidMethod(activityRef, activityMethod(env, "playSound", "(IF)V"), r.step % 4, 1 - d / hearing);
        }
        r.step++;
    }
}

// Turns a bot to its target and walks; true once it stands there.
bool walkTo(JNIEnv* env, Role& r, float x, float y, float dt) {
    if (distSq(r.x, r.y, x, y) <= arriveDist * arriveDist) return true;
    r.heading = std::atan2(x - r.x, r.y - y) * 180 / pi;
    walk(env, r, dt);
    return false;
}

void goodBot(JNIEnv* env, Role& r, float dt) {
    if (r.repairing) {
        r.repair += dt / repairTime;
        if (r.repair >= 1) {
            r.repairing = false;
            finishTask(env, r.task);
            r.task = -1;
        }
        return;
    }
    if (!r.hasTarget) {
        std::vector<int> open;
        for (int t = 0; t < taskNum; t++) if (!w.taskFine[t]) open.push_back(t);
        r.hasTarget = true;
        if (open.empty()) {
            r.task = -1;
            r.targetX = randomFloat(mapOrigin, mapOrigin + mapSize);
            r.targetY = randomFloat(mapOrigin, mapOrigin + mapSize);
        } else {
            r.task = open[randomInt((int) open.size())];
            r.targetX = scenes[w.scene].tasks[r.task][0];
            r.targetY = scenes[w.scene].tasks[r.task][1];
        }
    }
    if (walkTo(env, r, r.targetX, r.targetY, dt)) {
        r.hasTarget = false;
        if (r.task >= 0 && !w.taskFine[r.task]) {
            r.repairing = true;
            r.repair = 0;
        }
    }
}

// Returns true when the game ended.
bool killerBot(JNIEnv* env, Role& r, float dt) {
    r.cool -= dt;
    int target = -1;
    float best = 0;
    for (int i = 0; i < roleNum; i++) {
        float d = distSq(r.x, r.y, w.roles[i].x, w.roles[i].y);
        if (isGood(i) && (target < 0 || d < best)) {
            target = i;
            best = d;
        }
    }
    if (target < 0) return false;
    if (best >= targetDistSq) {
        walkTo(env, r, w.roles[target].x, w.roles[target].y, dt);
        return false;
    }
    if (r.cool >= 0) return false;
    kill(w.killer, target);
    if (target == w.player) {
        env->CallVoidMethod(activityRef, activityMethod(env, "setMoveViewHidden", "(Z)V"), (jboolean) true);
        w.playerTask = -1;
    }
    r.cool = killCoolTimeLong;
    jboolean over = env->CallBooleanMethod(activityRef, activityMethod(env, "isRoleNumGameOver", "()Z"));
    if (over) setKillGoodUI(env, true, false, -1, -1, 0, nullPosY, 0);
    return over;
}

// A living innocent bot within sight of a body that is not hidden finds it and opens a meeting.
bool findBody(JNIEnv* env) {
    for (Kill& k : w.kills) {
        if (k.found || w.roles[k.victim].hidden) continue;
        for (int i = 0; i < roleNum; i++) {
            if (i == w.player || !isGood(i)) continue;
            if (distSq(w.roles[i].x, w.roles[i].y, k.x, k.y) <= sight * sight) {
                k.found = true;
                w.timerContr = false;
                setKillGoodUI(env, false, k.witness[w.player], k.killer, k.victim, k.x, k.y, w.roles[k.killer].x);
                return true;
            }
        }
    }
    return false;
}

// One frame of the move phase.
void step(JNIEnv* env, float dt) {
    Role& p = w.roles[w.player];
    w.playerCool -= dt;
    if (p.alive && w.moveDown) walk(env, p, dt);
    if (w.playerTask >= 0 && p.alive) {
        w.playerRepair += dt / repairTime;
        if (w.playerRepair >= 1) {
            finishTask(env, w.playerTask);
            w.playerTask = -1;
            callVoid(env, "hideRepairBar");
            env->CallVoidMethod(activityRef, activityMethod(env, "setMoveViewHidden", "(Z)V"), (jboolean) false);
        } else {
            env->CallVoidMethod(activityRef, activityMethod(env, "setRepairBar", "(F)V"), w.playerRepair);
        }
    }
    for (int i = 0; i < roleNum; i++) {
        if (i == w.player || !w.roles[i].alive) continue;
        if (i != w.killer) {
            goodBot(env, w.roles[i], dt);
        } else if (killerBot(env, w.roles[i], dt)) {
            return;
        }
    }
    findBody(env);
}

// The NDK's jni.h takes JNIEnv** where the JDK's takes void**; this converts to either.
struct EnvOut {
    JNIEnv** env;
    operator JNIEnv**() const { return env; }
    operator void**() const { return (void**) env; }
};

void gameLoop() {
    JNIEnv* env = nullptr;
    vm->AttachCurrentThreadAsDaemon(EnvOut{&env}, nullptr);
    readScreenSize(env);
    {
        std::lock_guard<std::recursive_mutex> lock(mtx);
        w = World();
        loadScene(0);
    }
    iniOK = true;
    callVoid(env, "showUI");
    auto last = std::chrono::steady_clock::now();
    while (running) {
        std::this_thread::sleep_for(frameTime);
        auto now = std::chrono::steady_clock::now();
        float dt = std::chrono::duration<float>(now - last).count();
        last = now;
        std::lock_guard<std::recursive_mutex> lock(mtx);
        if (w.timerContr) {
            step(env, dt);
            callVoid(env, "frameMove");
        }
    }
    vm->DetachCurrentThread();
}

void stopGame() {
    running = false;
    if (gameThread.joinable()) gameThread.join();
}

void onDestroy(ANativeActivity* activity) {
    stopGame();
    iniOK = false;
    activity->env->DeleteGlobalRef(activityRef);
    activityRef = nullptr;
}

// Most accused living role in this meeting, among innocents when onlyGood; -1 when nobody was.
int mostAccused(int self, bool onlyGood) {
    int count[roleNum] = {};
    for (const Role& r : w.roles) if (r.advise >= 0) count[r.advise]++;
    int best = -1;
    for (int i = 0; i < roleNum; i++) {
        if (i == self || !w.roles[i].alive || (onlyGood && i == w.killer) || count[i] == 0) continue;
        if (best < 0 || count[i] > count[best]) best = i;
    }
    return best;
}

int randomOther(int self, bool onlyGood) {
    std::vector<int> ids;
    for (int i = 0; i < roleNum; i++) {
        if (i != self && w.roles[i].alive && !(onlyGood && i == w.killer)) ids.push_back(i);
    }
    return ids.empty() ? -1 : ids[randomInt((int) ids.size())];
}

bool witnessed(int i) {
    for (const Kill& k : w.kills) if (k.witness[i]) return true;
    return false;
}

}  // namespace

extern "C" JNIEXPORT void ANativeActivity_onCreate(ANativeActivity* activity, void*, size_t) {
    stopGame();
    iniOK = false;
    vm = activity->vm;
    if (activityRef != nullptr) activity->env->DeleteGlobalRef(activityRef);
    activityRef = activity->env->NewGlobalRef(activity->clazz);
    activity->callbacks->onDestroy = onDestroy;
    running = true;
    gameThread = std::thread(gameLoop);
}

#define JNI(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_among_us_jwork_jworkNativeActivity_##name(JNIEnv* env, jobject, ##__VA_ARGS__)
#define LOCK std::lock_guard<std::recursive_mutex> lock(mtx)

JNI(jint, getNoteIdentityS) { return NoteIdentity; }
JNI(jint, getKillingS) { return Killing; }
JNI(jint, getTalkingS) { return Talking; }
JNI(jint, getTalkedS) { return Talked; }
JNI(jint, getVotingS) { return Voting; }
JNI(jint, getVotedResultS) { return VotedResult; }
JNI(jint, getGameOverS) { return GameOver; }
JNI(jint, getIdentityTime) { return identityTime; }
JNI(jint, getNoteTime) { return noteTime; }
JNI(jint, getMaxActionTime) { return maxActionTime; }
JNI(jint, getRoleNum) { return roleNum; }
JNI(jint, getColorNum) { return colorNum; }
JNI(jint, getColorArrColor, jint i) { return colorArr[i]; }
JNI(jfloat, getMapOrigin) { return mapOrigin; }
JNI(jfloat, getMapSize) { return mapSize; }
JNI(jint, getNullPosY) { return nullPosY; }
JNI(jfloat, getKillCoolTimeLong) { return killCoolTimeLong; }
JNI(jfloat, getReportCoolTimeLong) { return reportCoolTimeLong; }
JNI(jfloat, getTargetDistSq) { return targetDistSq; }
JNI(jboolean, getIniOK) { return iniOK.load(); }
JNI(jfloat, getScrW) { return scrW; }
JNI(jfloat, getScrH) { return scrH; }

JNI(void, setAndroidVersion, jint version) { LOCK; w.androidVersion = version; }
JNI(void, setAvoidQuakeRenderContr) { LOCK; w.avoidQuake = true; }
JNI(void, setClearScreenRenderContr) { LOCK; w.clearScreen = true; }
JNI(void, setPlayerColorId, jint c) { LOCK; w.playerColor = c; }
JNI(jint, getState) { LOCK; return w.state; }
JNI(void, setState, jint s) { LOCK; w.state = s; }
JNI(jboolean, getTimerContr) { LOCK; return w.timerContr; }
JNI(void, setTimerContr, jboolean on) { LOCK; w.timerContr = on; }
JNI(jint, getTimeAcc) { LOCK; return w.timeAcc; }
JNI(void, setTimeAcc, jint t) { LOCK; w.timeAcc = t; }
JNI(jint, getTimeDec) { LOCK; return w.timeDec; }
JNI(void, setTimeDec, jint t) { LOCK; w.timeDec = t; }
JNI(jint, getTaskTime) { LOCK; return w.taskTime; }
JNI(void, setTaskTime, jint t) { LOCK; w.taskTime = t; }

JNI(void, reLoadScene, jint i) { LOCK; loadScene(i); }
JNI(jint, getRoleColor, jint i) { LOCK; return w.roleColor[i]; }
JNI(void, cppReset) { LOCK; reset(); }
JNI(jint, getPlayerId) { LOCK; return w.player; }
JNI(jint, getKillerId) { LOCK; return w.killer; }
JNI(jboolean, getIsSpy, jint i) { LOCK; return i == w.killer; }
JNI(jboolean, getAlive, jint i) { LOCK; return w.roles[i].alive; }
JNI(void, setDie, jint i) { LOCK; w.roles[i].alive = false; }
JNI(jint, getGoodArrSize) {
    LOCK;
    int n = 0;
    for (int i = 0; i < roleNum; i++) n += isGood(i);
    return n;
}
JNI(jint, getGoodId, jint k) {
    LOCK;
    for (int i = 0; i < roleNum; i++) if (isGood(i) && k-- == 0) return i;
    return -1;
}
JNI(jfloat, getPos, jint i, jboolean y) { LOCK; return y ? w.roles[i].y : w.roles[i].x; }
JNI(jint, getTaskObjsSize) { return taskNum; }
JNI(jfloat, getTaskPos, jint i, jboolean y) { LOCK; return scenes[w.scene].tasks[i][y ? 1 : 0]; }
JNI(jboolean, getTaskFine, jint i) { LOCK; return w.taskFine[i]; }
JNI(jboolean, getIsAllTaskFine) {
    LOCK;
    for (bool f : w.taskFine) if (!f) return false;
    return true;
}

JNI(void, cppNoteKill) { LOCK; w.state = Killing; w.timerContr = true; }
JNI(void, setMoveDown, jboolean a) { LOCK; w.moveDown = a; }
JNI(void, touchMove, jfloat dx) { LOCK; w.roles[w.player].heading += dx * turnPerPixel; }

// Entry 0 turns the map layer so that forward is up; 1 and 2 shift it, in map widths, so that the
// player's map point lands on the frame's centre once the layer turns around its own centre.
JNI(jfloat, getMapMatrix, jint i) {
    LOCK;
    const Role& p = w.roles[w.player];
    float angle = -p.heading;
    if (i == 0) return angle;
    float dx = (p.x - mapOrigin) / mapSize - 0.5f, dy = (p.y - mapOrigin) / mapSize - 0.5f;
    float rad = angle * pi / 180, c = std::cos(rad), s = std::sin(rad);
    return i == 1 ? -(dx * c - dy * s) : -(dx * s + dy * c);
}

JNI(jfloat, getPlayerCoolDelay) { LOCK; return w.playerCool; }
JNI(void, setPlayerCoolDelay, jfloat d) { LOCK; w.playerCool = d; }
JNI(void, playerKill, jint i) { LOCK; kill(w.player, i); w.playerCool = killCoolTimeLong; }
JNI(void, setPlayerTask, jint i) { LOCK; w.playerTask = i; w.playerRepair = 0; }
JNI(jboolean, getPlayerRepairing) { LOCK; return w.playerTask >= 0; }
JNI(void, setNeedHide, jint i, jboolean a) { LOCK; w.roles[i].hidden = a; }

JNI(void, cppSetKillGoodUI, jboolean end, jboolean seeKilling, jint killerId, jint goodId, jfloat killX, jfloat killY, jfloat endX) {
    LOCK;
    w.camera[0] = killX;
    w.camera[1] = killY;
    w.camera[2] = endX;
    w.camera[3] = (float) killerId;
    w.camera[4] = (float) goodId;
    w.moveDown = false;
    w.timerContr = false;
    if (end) {
        w.state = GameOver;
        return;
    }
    w.state = Talking;
    w.timeAcc = 0;
    w.timeDec = maxActionTime;
    for (Role& r : w.roles) {
        r.vote = -1;
        r.advise = -1;
    }
    resetDelays();
}

JNI(void, setPlayerActed, jboolean a) { LOCK; w.playerActed = a; }
JNI(void, setPlayerAdviseId, jint i) { LOCK; w.roles[w.player].advise = i; }
JNI(void, setPlayerSelectedId, jint i) { LOCK; w.roles[w.player].vote = i; }
JNI(void, clearActedResetDelay) { LOCK; resetDelays(); }
JNI(void, clearRoleTexts) { LOCK; for (Role& r : w.roles) r.text.clear(); }
JNI(jstring, getRoleText, jint i) { LOCK; return env->NewStringUTF(w.roles[i].text.c_str()); }

JNI(jboolean, cppActLoop) {
    LOCK;
    if (w.state != Talking && w.state != Voting) return false;
    bool all = !w.roles[w.player].alive || w.playerActed;
    for (int i = 0; i < roleNum; i++) {
        Role& r = w.roles[i];
        if (i == w.player || !r.alive || r.acted) continue;
        r.delay -= 0.1f;
        if (r.delay > 0) {
            all = false;
            continue;
        }
        r.acted = true;
        if (w.state == Talking) {
            if (i != w.killer && witnessed(i)) r.advise = w.killer;
            else r.advise = randomOther(i, i == w.killer);
            r.text = r.advise < 0 ? "" : std::string("Killer was ") + numberNames[r.advise];
        } else {
            r.vote = mostAccused(i, i == w.killer);
            r.text = "Voted";
        }
    }
    return all;
}

JNI(jint, cppVote) {
    LOCK;
    int count[roleNum] = {};
    int passes = 0;
    w.voteStr.clear();
    for (int i = 0; i < roleNum; i++) {
        if (!w.roles[i].alive) continue;
        int v = w.roles[i].vote;
        if (v < 0) passes++;
        else count[v]++;
        if (!w.voteStr.empty()) w.voteStr += "\n";
        w.voteStr += std::string(numberNames[i]) + "→" + (v < 0 ? std::string("Pass") : numberNames[v]);
    }
    int best = 0;
    for (int i = 1; i < roleNum; i++) if (count[i] > count[best]) best = i;
    w.voteValid = count[best] > passes;
    for (int i = 0; i < roleNum; i++) if (i != best && count[i] == count[best]) w.voteValid = false;
    return w.voteValid ? best : -1;
}

JNI(jstring, getVoteStr) { LOCK; return env->NewStringUTF(w.voteStr.c_str()); }
JNI(jboolean, getVoteValid) { LOCK; return w.voteValid; }
