/*
 * Stand-in for the game's native engine, which is not in this repository: every native method of
 * the project, each handing its call to enginestub.Engine.call, which records it and gives the
 * answer of the methods that return one. Built by the Maven build with gcc for this machine.
 */
#include <jni.h>
#include <stdarg.h>

static jobject box(JNIEnv *e, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), &v);
}

static jobject I(JNIEnv *e, jint i) { jvalue v; v.i = i; return box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); }
static jobject F(JNIEnv *e, jfloat f) { jvalue v; v.f = f; return box(e, "java/lang/Float", "(F)Ljava/lang/Float;", v); }
static jobject Z(JNIEnv *e, jboolean z) { jvalue v; v.z = z; return box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); }

/* Hands "name" and its n arguments (objects) to Engine.call and returns its answer. */
static jobject rec(JNIEnv *e, const char *name, int n, ...)
{
    jobjectArray args = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++)
        (*e)->SetObjectArrayElement(e, args, i, va_arg(ap, jobject));
    va_end(ap);
    jclass engine = (*e)->FindClass(e, "enginestub/Engine");
    jmethodID call = (*e)->GetStaticMethodID(e, engine, "call",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    return (*e)->CallStaticObjectMethod(e, engine, call, (*e)->NewStringUTF(e, name), args);
}

static jboolean answer(JNIEnv *e, jobject o)
{
    jclass c = (*e)->FindClass(e, "java/lang/Boolean");
    return (*e)->CallBooleanMethod(e, o, (*e)->GetMethodID(e, c, "booleanValue", "()Z"));
}

#define ENGINE(cls, m) JNIEXPORT void JNICALL Java_com_arellomobile_gameengine_##cls##_##m
#define GAME(cls, m) JNIEXPORT void JNICALL Java_com_arellomobile_dragon_##cls##_##m
typedef jstring S;

ENGINE(GameActivity, nativeOnCreate)(JNIEnv *e, jclass c) { rec(e, "GameActivity.nativeOnCreate", 0); }
ENGINE(GameActivity, nativeOnPause)(JNIEnv *e, jclass c) { rec(e, "GameActivity.nativeOnPause", 0); }
ENGINE(AndroidService, nativeRegister)(JNIEnv *e, jclass c, jint code, jobject service) { rec(e, "AndroidService.nativeRegister", 2, I(e, code), service); }
ENGINE(GameApplication, nativeLifeCycle)(JNIEnv *e, jclass c, jfloat s) { rec(e, "GameApplication.nativeLifeCycle", 1, F(e, s)); }
JNIEXPORT jboolean JNICALL Java_com_arellomobile_gameengine_GameApplication_nativeRender(JNIEnv *e, jclass c) { return answer(e, rec(e, "GameApplication.nativeRender", 0)); }
ENGINE(GraphicsHardware, nativeSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { rec(e, "GraphicsHardware.nativeSurfaceChanged", 2, I(e, w), I(e, h)); }
ENGINE(GraphicsHardware, nativeSurfaceCreated)(JNIEnv *e, jclass c) { rec(e, "GraphicsHardware.nativeSurfaceCreated", 0); }
ENGINE(GameRenderer, nativeSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { rec(e, "GameRenderer.nativeSurfaceChanged", 2, I(e, w), I(e, h)); }
ENGINE(GameGLSurfaceView, nativeOnTouchEvent)(JNIEnv *e, jclass c, jint id, jint action, jfloat x, jfloat y) { rec(e, "GameGLSurfaceView.nativeOnTouchEvent", 4, I(e, id), I(e, action), F(e, x), F(e, y)); }
ENGINE(EditLine, nativeOnEnter)(JNIEnv *e, jclass c) { rec(e, "EditLine.nativeOnEnter", 0); }
ENGINE(EditLine, nativeOnTextFiltered)(JNIEnv *e, jclass c) { rec(e, "EditLine.nativeOnTextFiltered", 0); }
ENGINE(ResourceService, nativeSetObbFilePath)(JNIEnv *e, jclass c, S path) { rec(e, "ResourceService.nativeSetObbFilePath", 1, path); }

GAME(StoreService, nativeOnPurchaseSuccess)(JNIEnv *e, jclass c, S id) { rec(e, "StoreService.nativeOnPurchaseSuccess", 1, id); }
GAME(StoreService, nativeOnPurchaseFail)(JNIEnv *e, jclass c, S id) { rec(e, "StoreService.nativeOnPurchaseFail", 1, id); }
GAME(StoreService, nativeOnPurchaseRestored)(JNIEnv *e, jclass c, S id) { rec(e, "StoreService.nativeOnPurchaseRestored", 1, id); }
GAME(StoreService, nativeAddUnfulfilledPurchase)(JNIEnv *e, jclass c, S id) { rec(e, "StoreService.nativeAddUnfulfilledPurchase", 1, id); }
GAME(StoreService, nativeOnPurchaseRestoreFail)(JNIEnv *e, jclass c) { rec(e, "StoreService.nativeOnPurchaseRestoreFail", 0); }
GAME(StoreService, nativeOnSMSPaymentSuccess)(JNIEnv *e, jclass c, S id, jint credits, S country, S price, S currency, S payment) { rec(e, "StoreService.nativeOnSMSPaymentSuccess", 6, id, I(e, credits), country, price, currency, payment); }
GAME(StoreService, nativeOnSMSPaymentFail)(JNIEnv *e, jclass c, S id, S country, S price, S currency, S payment) { rec(e, "StoreService.nativeOnSMSPaymentFail", 5, id, country, price, currency, payment); }
GAME(PushwooshService, nativeOnPushAccepted)(JNIEnv *e, jclass c, S text, S data) { rec(e, "PushwooshService.nativeOnPushAccepted", 2, text, data); }

GAME(SocialService, onLoginDone)(JNIEnv *e, jclass c) { rec(e, "SocialService.onLoginDone", 0); }
GAME(SocialService, onLoginFail)(JNIEnv *e, jclass c) { rec(e, "SocialService.onLoginFail", 0); }
GAME(SocialService, onMailSent)(JNIEnv *e, jclass c) { rec(e, "SocialService.onMailSent", 0); }
GAME(SocialService, onMailCancel)(JNIEnv *e, jclass c) { rec(e, "SocialService.onMailCancel", 0); }
GAME(SocialService, onFacebookPost)(JNIEnv *e, jclass c) { rec(e, "SocialService.onFacebookPost", 0); }
GAME(SocialService, onFacebookCancel)(JNIEnv *e, jclass c) { rec(e, "SocialService.onFacebookCancel", 0); }
GAME(SocialService, onTweetPost)(JNIEnv *e, jclass c) { rec(e, "SocialService.onTweetPost", 0); }
GAME(SocialService, onTweetCancel)(JNIEnv *e, jclass c) { rec(e, "SocialService.onTweetCancel", 0); }
GAME(SocialService, onGraphRequestDone)(JNIEnv *e, jclass c, S json, jint token) { rec(e, "SocialService.onGraphRequestDone", 2, json, I(e, token)); }
GAME(SocialService, onGraphRequestFail)(JNIEnv *e, jclass c) { rec(e, "SocialService.onGraphRequestFail", 0); }
GAME(SocialService, onRequestDialogClosed)(JNIEnv *e, jclass c, S json) { rec(e, "SocialService.onRequestDialogClosed", 1, json); }

JNIEXPORT jboolean JNICALL Java_com_arellomobile_dragon_DragonGame_onBackPressed(JNIEnv *e, jclass c) { return answer(e, rec(e, "DragonGame.onBackPressed", 0)); }
GAME(DragonGame, onFocusChanged)(JNIEnv *e, jclass c, jboolean focused) { rec(e, "DragonGame.onFocusChanged", 1, Z(e, focused)); }
