/*
 * Stand-in for the C++ poker client, which is not rebuilt: each native of JavaToCPPCalls prints one line
 * naming the call and its arguments to Java's System.out; UnixFileLocker's natives lock files with flock.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/file.h>
#include <unistd.h>

#define CALL(type, name, ...) JNIEXPORT type JNICALL Java_org_qtproject_qt5_android_bindings_JavaToCPPCalls_##name(JNIEnv *env, jclass klass, ##__VA_ARGS__)

/* types: one letter an argument, i for jint, b for jboolean, s for jstring */
static void say(JNIEnv *env, const char *name, const char *types, ...) {
	char *line;
	size_t size;
	FILE *out = open_memstream(&line, &size);
	va_list args;
	va_start(args, types);
	fprintf(out, "JavaToCPPCalls.%s(", name);
	for (const char *type = types; *type; type++) {
		fputs(type == types ? "" : ", ", out);
		if (*type == 'i')
			fprintf(out, "%d", va_arg(args, jint));
		else if (*type == 'b')
			fputs(va_arg(args, int) ? "true" : "false", out);
		else {
			jstring string = va_arg(args, jstring);
			const char *chars = string ? (*env)->GetStringUTFChars(env, string, NULL) : "null";
			fputs(chars, out);
			if (string)
				(*env)->ReleaseStringUTFChars(env, string, chars);
		}
	}
	va_end(args);
	fputs(")", out);
	fclose(out);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject stream = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, line));
	free(line);
}

CALL(void, deviceTokenReceived, jstring deviceToken) {
	say(env, "deviceTokenReceived", "s", deviceToken);
}

CALL(jboolean, isFacebookAuthEnabled) {
	say(env, "isFacebookAuthEnabled", "");
	return JNI_TRUE;
}

CALL(void, changeOrientation, jint orientation) {
	say(env, "changeOrientation", "i", orientation);
}

CALL(void, processIncomingIntent, jstring intentUri) {
	say(env, "processIncomingIntent", "s", intentUri);
}

CALL(jboolean, isGoogleAuthEnabled) {
	say(env, "isGoogleAuthEnabled", "");
	return JNI_TRUE;
}

CALL(void, trySignIn, jstring token, jstring type) {
	say(env, "trySignIn", "ss", token, type);
}

CALL(void, showAuthorizationError) {
	say(env, "showAuthorizationError", "");
}

CALL(void, pushNotificationOpened) {
	say(env, "pushNotificationOpened", "");
}

CALL(void, onOAuthCancelled) {
	say(env, "onOAuthCancelled", "");
}

CALL(void, imagePickingFinished, jboolean temporaryImageUsed) {
	say(env, "imagePickingFinished", "b", temporaryImageUsed);
}

CALL(void, webViewWindowCloseRequested, jint viewTag) {
	say(env, "webViewWindowCloseRequested", "i", viewTag);
}

CALL(void, webViewLoadingFinished, jint viewTag, jboolean ok) {
	say(env, "webViewLoadingFinished", "ib", viewTag, ok);
}

CALL(void, webViewLinkClicked, jint viewTag, jstring url) {
	say(env, "webViewLinkClicked", "is", viewTag, url);
}

JNIEXPORT jint JNICALL Java_org_qtproject_qt5_android_bindings_UnixFileLocker_tryLockNative(JNIEnv *env, jobject self, jstring fileName) {
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	int fd = open(path, O_RDWR | O_CREAT, 0644);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (fd >= 0 && flock(fd, LOCK_EX | LOCK_NB) != 0) {
		close(fd);
		fd = -1;
	}
	return fd;
}

JNIEXPORT void JNICALL Java_org_qtproject_qt5_android_bindings_UnixFileLocker_unlockNative(JNIEnv *env, jobject self, jstring fileName, jint fd) {
	if (fd >= 0) {
		flock(fd, LOCK_UN);
		close(fd);
	}
}
