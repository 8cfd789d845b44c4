/*
 * Stand-in for the native Obtavan agent libobtavan, which is not here: it only knows whether it is
 * started, answers client messages while it is, and relays system events back to the clients.
 */
#include <jni.h>

#define EVENT_ID 100

static int started;

JNIEXPORT void JNICALL
Java_com_obtavan_agent_ObtavanAgentService_nativeInit(JNIEnv *env, jclass cls, jstring crashTracePath) {
    started = 0;
}

JNIEXPORT void JNICALL
Java_com_obtavan_agent_ObtavanAgentService_startCA(JNIEnv *env, jobject service, jobject initConfig,
                                                   jobject assetManager, jobject wifiManager) {
    started = 1;
}

JNIEXPORT void JNICALL
Java_com_obtavan_agent_ObtavanAgentService_stopCA(JNIEnv *env, jobject service) {
    started = 0;
}

JNIEXPORT jobject JNICALL
Java_com_obtavan_agent_ObtavanAgentService_processClientMessage(JNIEnv *env, jobject service, jobject msg) {
    if (!started) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, msg);
    jint what = (*env)->GetIntField(env, msg, (*env)->GetFieldID(env, cls, "what", "I"));
    jmethodID obtain = (*env)->GetStaticMethodID(env, cls, "obtain", "(Landroid/os/Handler;III)Landroid/os/Message;");
    return (*env)->CallStaticObjectMethod(env, cls, obtain, NULL, 0, 0, what);
}

JNIEXPORT void JNICALL
Java_com_obtavan_agent_ObtavanAgentService_processEventIntent(JNIEnv *env, jobject service, jobject intent) {
    jmethodID toUri = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, intent), "toUri", "(I)Ljava/lang/String;");
    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service),
                                         "sendEventToRegisteredClients", "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, service, send, EVENT_ID, 0, (*env)->CallObjectMethod(env, intent, toUri, 0));
}
