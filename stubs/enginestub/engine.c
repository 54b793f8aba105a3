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

static jobject box_int(JNIEnv *e, jint i) { jvalue v; v.i = i; return box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); }
static jobject box_float(JNIEnv *e, jfloat f) { jvalue v; v.f = f; return box(e, "java/lang/Float", "(F)Ljava/lang/Float;", v); }
static jobject box_boolean(JNIEnv *e, jboolean z) { jvalue v; v.z = z; return box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); }

/* Hands "name" and its n arguments (objects) to Engine.call and returns its answer. */
static jobject record(JNIEnv *e, const char *name, int n, ...)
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

ENGINE(GameActivity, nativeOnCreate)(JNIEnv *e, jclass c) { record(e, "GameActivity.nativeOnCreate", 0); }
ENGINE(GameActivity, nativeOnPause)(JNIEnv *e, jclass c) { record(e, "GameActivity.nativeOnPause", 0); }
ENGINE(AndroidService, nativeRegister)(JNIEnv *e, jclass c, jint code, jobject service) { record(e, "AndroidService.nativeRegister", 2, box_int(e, code), service); }
ENGINE(GameApplication, nativeLifeCycle)(JNIEnv *e, jclass c, jfloat s) { record(e, "GameApplication.nativeLifeCycle", 1, box_float(e, s)); }
JNIEXPORT jboolean JNICALL Java_com_arellomobile_gameengine_GameApplication_nativeRender(JNIEnv *e, jclass c) { return answer(e, record(e, "GameApplication.nativeRender", 0)); }
ENGINE(GraphicsHardware, nativeSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { record(e, "GraphicsHardware.nativeSurfaceChanged", 2, box_int(e, w), box_int(e, h)); }
ENGINE(GraphicsHardware, nativeSurfaceCreated)(JNIEnv *e, jclass c) { record(e, "GraphicsHardware.nativeSurfaceCreated", 0); }
ENGINE(GameRenderer, nativeSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { record(e, "GameRenderer.nativeSurfaceChanged", 2, box_int(e, w), box_int(e, h)); }
ENGINE(GameGLSurfaceView, nativeOnTouchEvent)(JNIEnv *e, jclass c, jint id, jint action, jfloat x, jfloat y) { record(e, "GameGLSurfaceView.nativeOnTouchEvent", 4, box_int(e, id), box_int(e, action), box_float(e, x), box_float(e, y)); }
ENGINE(EditLine, nativeOnEnter)(JNIEnv *e, jclass c) { record(e, "EditLine.nativeOnEnter", 0); }
ENGINE(EditLine, nativeOnTextFiltered)(JNIEnv *e, jclass c) { record(e, "EditLine.nativeOnTextFiltered", 0); }
ENGINE(ResourceService, nativeSetObbFilePath)(JNIEnv *e, jclass c, jstring path) { record(e, "ResourceService.nativeSetObbFilePath", 1, path); }

GAME(StoreService, nativeOnPurchaseSuccess)(JNIEnv *e, jclass c, jstring id) { record(e, "StoreService.nativeOnPurchaseSuccess", 1, id); }
GAME(StoreService, nativeOnPurchaseFail)(JNIEnv *e, jclass c, jstring id) { record(e, "StoreService.nativeOnPurchaseFail", 1, id); }
GAME(StoreService, nativeOnPurchaseRestored)(JNIEnv *e, jclass c, jstring id) { record(e, "StoreService.nativeOnPurchaseRestored", 1, id); }
GAME(StoreService, nativeAddUnfulfilledPurchase)(JNIEnv *e, jclass c, jstring id) { record(e, "StoreService.nativeAddUnfulfilledPurchase", 1, id); }
GAME(StoreService, nativeOnPurchaseRestoreFail)(JNIEnv *e, jclass c) { record(e, "StoreService.nativeOnPurchaseRestoreFail", 0); }
GAME(StoreService, nativeOnSMSPaymentSuccess)(JNIEnv *e, jclass c, jstring id, jint credits, jstring country, jstring price, jstring currency, jstring payment) { record(e, "StoreService.nativeOnSMSPaymentSuccess", 6, id, box_int(e, credits), country, price, currency, payment); }
GAME(StoreService, nativeOnSMSPaymentFail)(JNIEnv *e, jclass c, jstring id, jstring country, jstring price, jstring currency, jstring payment) { record(e, "StoreService.nativeOnSMSPaymentFail", 5, id, country, price, currency, payment); }
GAME(PushwooshService, nativeOnPushAccepted)(JNIEnv *e, jclass c, jstring text, jstring data) { record(e, "PushwooshService.nativeOnPushAccepted", 2, text, data); }

GAME(SocialService, onLoginDone)(JNIEnv *e, jclass c) { record(e, "SocialService.onLoginDone", 0); }
GAME(SocialService, onLoginFail)(JNIEnv *e, jclass c) { record(e, "SocialService.onLoginFail", 0); }
GAME(SocialService, onMailSent)(JNIEnv *e, jclass c) { record(e, "SocialService.onMailSent", 0); }
GAME(SocialService, onMailCancel)(JNIEnv *e, jclass c) { record(e, "SocialService.onMailCancel", 0); }
GAME(SocialService, onFacebookPost)(JNIEnv *e, jclass c) { record(e, "SocialService.onFacebookPost", 0); }
GAME(SocialService, onFacebookCancel)(JNIEnv *e, jclass c) { record(e, "SocialService.onFacebookCancel", 0); }
GAME(SocialService, onTweetPost)(JNIEnv *e, jclass c) { record(e, "SocialService.onTweetPost", 0); }
GAME(SocialService, onTweetCancel)(JNIEnv *e, jclass c) { record(e, "SocialService.onTweetCancel", 0); }
GAME(SocialService, onGraphRequestDone)(JNIEnv *e, jclass c, jstring json, jint token) { record(e, "SocialService.onGraphRequestDone", 2, json, box_int(e, token)); }
GAME(SocialService, onGraphRequestFail)(JNIEnv *e, jclass c) { record(e, "SocialService.onGraphRequestFail", 0); }
GAME(SocialService, onRequestDialogClosed)(JNIEnv *e, jclass c, jstring json) { record(e, "SocialService.onRequestDialogClosed", 1, json); }

JNIEXPORT jboolean JNICALL Java_com_arellomobile_dragon_DragonGame_onBackPressed(JNIEnv *e, jclass c) { return answer(e, record(e, "DragonGame.onBackPressed", 0)); }
GAME(DragonGame, onFocusChanged)(JNIEnv *e, jclass c, jboolean focused) { record(e, "DragonGame.onFocusChanged", 1, box_boolean(e, focused)); }
