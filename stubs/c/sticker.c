/* Stand-in for the native sticker engine behind DetectionBasedTracker: takes every frame as a face, draws no template, writes the GIF through the Java GifEncoder. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAMES 20	/* the activity's mMaxFrameCount; the count never passes it */
#define CV_8UC4 24

typedef struct {
	char *target;
	int x, y;
	jlong *frames;
	int nframes, capframes;
} Step;

typedef struct {
	pthread_mutex_t lock;
	char *gifPath, *thumbPath;
	int gifWidth, faceSize, orientation;
	int recording, count;
	jobject encoder, stream;	/* global refs while a GIF is open */
	Step *steps;
	int nsteps, capsteps;
} State;

#define S(thiz) ((State *)(intptr_t)(thiz))

/* Clears (after printing) a pending Java exception; returns 1 if there was one. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

static char *dupString(JNIEnv *env, jstring str)
{
	const char *utf;
	char *copy;
	if (str == NULL || (utf = (*env)->GetStringUTFChars(env, str, NULL)) == NULL) {
		failed(env);
		return NULL;
	}
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, str, utf);
	return copy;
}

/* Makes room for one more item in a growable array; returns 0 when memory runs out. */
static int grow(void **items, int count, int *cap, size_t size)
{
	int wanted = *cap ? *cap * 2 : 4;
	void *grown;
	if (count < *cap)
		return 1;
	grown = realloc(*items, wanted * size);
	if (grown == NULL)
		return 0;
	*items = grown;
	*cap = wanted;
	return 1;
}

static jclass findClass(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, name);
	if (cls == NULL)
		failed(env);
	return cls;
}

/* Calls a void or boolean instance method by name; returns 0 if it threw, returned false or was not found. */
static int callMethod(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	int ok = 0;
	va_list args;
	(*env)->DeleteLocalRef(env, cls);
	if (mid == NULL) {
		failed(env);
		return 0;
	}
	va_start(args, sig);
	if (sig[strlen(sig) - 1] == 'Z') {
		ok = (*env)->CallBooleanMethodV(env, obj, mid, args) == JNI_TRUE;
	} else {
		if (sig[strlen(sig) - 1] == 'I')
			(*env)->CallIntMethodV(env, obj, mid, args);
		else
			(*env)->CallVoidMethodV(env, obj, mid, args);
		ok = 1;
	}
	va_end(args);
	return failed(env) ? 0 : ok;
}

static int callInt(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, "()I");
	jint r = 0;
	(*env)->DeleteLocalRef(env, cls);
	if (mid != NULL)
		r = (*env)->CallIntMethod(env, obj, mid);
	return failed(env) ? 0 : r;
}

/* new org.opencv.core.Mat(addr), or new Mat() when addr is 0. */
static jobject newMat(JNIEnv *env, jlong addr)
{
	jclass cls = findClass(env, "org/opencv/core/Mat");
	jobject mat = NULL;
	jmethodID ctor;
	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", addr ? "(J)V" : "()V");
	if (ctor != NULL)
		mat = addr ? (*env)->NewObject(env, cls, ctor, addr) : (*env)->NewObject(env, cls, ctor);
	if (failed(env))
		mat = NULL;
	(*env)->DeleteLocalRef(env, cls);
	return mat;
}

/* Zeroes a wrapper's nativeObj, so its finalizer deletes nothing; returns the address it held. */
static jlong unwrapMat(JNIEnv *env, jobject mat)
{
	jclass cls;
	jfieldID fid;
	jlong addr = 0;
	if (mat == NULL)
		return 0;
	cls = (*env)->GetObjectClass(env, mat);
	fid = (*env)->GetFieldID(env, cls, "nativeObj", "J");
	if (fid != NULL) {
		addr = (*env)->GetLongField(env, mat, fid);
		(*env)->SetLongField(env, mat, fid, 0);
	}
	failed(env);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, mat);
	return addr;
}

/* Hands a copy of the frame to DetectionBasedTracker.helperSaveJpeg; its Mat wrapper owns the copy. */
static void saveThumb(JNIEnv *env, State *s, jobject rgba)
{
	jclass cls;
	jmethodID mid;
	jobject copy;
	jstring path;
	if (s->thumbPath == NULL || (cls = findClass(env, "com/norromex/show/sticker/DetectionBasedTracker")) == NULL)
		return;
	mid = (*env)->GetStaticMethodID(env, cls, "helperSaveJpeg", "(Ljava/lang/String;J)V");
	if (mid != NULL && (copy = newMat(env, 0)) != NULL) {
		if (callMethod(env, rgba, "copyTo", "(Lorg/opencv/core/Mat;)V", copy)
				&& (path = (*env)->NewStringUTF(env, s->thumbPath)) != NULL) {
			(*env)->CallStaticVoidMethod(env, cls, mid, path, unwrapMat(env, copy));
			(*env)->DeleteLocalRef(env, path);
		} else {
			(*env)->DeleteLocalRef(env, copy);
		}
	}
	failed(env);
	(*env)->DeleteLocalRef(env, cls);
}

static void closeGif(JNIEnv *env, State *s)
{
	if (s->encoder != NULL) {
		callMethod(env, s->encoder, "finish", "()Z");
		(*env)->DeleteGlobalRef(env, s->encoder);
		s->encoder = NULL;
	}
	if (s->stream != NULL) {
		callMethod(env, s->stream, "close", "()V");
		(*env)->DeleteGlobalRef(env, s->stream);
		s->stream = NULL;
	}
}

/* new GifEncoder, setDelay, setRepeat(0), start(new FileOutputStream(gifPath)). */
static int openGif(JNIEnv *env, State *s, jint delayMs)
{
	jclass ecls, fcls;
	jmethodID ctor;
	jobject enc = NULL, fos = NULL;
	jstring path;
	int ok = 0;
	if (s->gifPath == NULL)
		return 0;
	if ((ecls = findClass(env, "com/norromex/libgif/GifEncoder")) != NULL) {
		if ((ctor = (*env)->GetMethodID(env, ecls, "<init>", "()V")) != NULL)
			enc = (*env)->NewObject(env, ecls, ctor);
		(*env)->DeleteLocalRef(env, ecls);
	}
	if (failed(env) || enc == NULL)
		return 0;
	if ((fcls = findClass(env, "java/io/FileOutputStream")) != NULL) {
		ctor = (*env)->GetMethodID(env, fcls, "<init>", "(Ljava/lang/String;)V");
		path = (*env)->NewStringUTF(env, s->gifPath);
		if (ctor != NULL && path != NULL)
			fos = (*env)->NewObject(env, fcls, ctor, path);
		if (path != NULL)
			(*env)->DeleteLocalRef(env, path);
		(*env)->DeleteLocalRef(env, fcls);
	}
	if (failed(env))
		fos = NULL;
	if (fos != NULL) {
		s->encoder = (*env)->NewGlobalRef(env, enc);
		s->stream = (*env)->NewGlobalRef(env, fos);
		ok = callMethod(env, enc, "setDelay", "(I)V", delayMs)
			&& callMethod(env, enc, "setRepeat", "(I)V", (jint)0)
			&& callMethod(env, enc, "start", "(Ljava/io/OutputStream;)Z", fos);
		if (!ok)
			closeGif(env, s);
		(*env)->DeleteLocalRef(env, fos);
	}
	(*env)->DeleteLocalRef(env, enc);
	return ok;
}

/* Scales the frame to the GIF width, keeping the aspect ratio, and adds its RGBA bytes. */
static int addFrame(JNIEnv *env, State *s, jobject rgba)
{
	int cols = callInt(env, rgba, "cols"), rows = callInt(env, rgba, "rows");
	int w, h, ok = 0;
	jclass icls, zcls;
	jmethodID mid;
	jobject small, size = NULL;
	jbyteArray bytes;
	if (cols <= 0 || rows <= 0 || callInt(env, rgba, "type") != CV_8UC4)
		return 0;
	w = s->gifWidth > 0 ? s->gifWidth : cols;
	h = (int)(((long long)rows * w + cols / 2) / cols);
	if (h < 1)
		h = 1;
	if ((small = newMat(env, 0)) == NULL)
		return 0;
	if ((zcls = findClass(env, "org/opencv/core/Size")) != NULL) {
		if ((mid = (*env)->GetMethodID(env, zcls, "<init>", "(DD)V")) != NULL)
			size = (*env)->NewObject(env, zcls, mid, (jdouble)w, (jdouble)h);
		(*env)->DeleteLocalRef(env, zcls);
	}
	if (!failed(env) && size != NULL && (icls = findClass(env, "org/opencv/imgproc/Imgproc")) != NULL) {
		mid = (*env)->GetStaticMethodID(env, icls, "resize",
				"(Lorg/opencv/core/Mat;Lorg/opencv/core/Mat;Lorg/opencv/core/Size;)V");
		if (mid != NULL)
			(*env)->CallStaticVoidMethod(env, icls, mid, rgba, small, size);
		(*env)->DeleteLocalRef(env, icls);
		if (!failed(env) && (bytes = (*env)->NewByteArray(env, w * h * 4)) != NULL) {
			ok = callMethod(env, small, "get", "(II[B)I", (jint)0, (jint)0, bytes)
				&& callMethod(env, s->encoder, "addFrame", "([BII)Z", bytes, (jint)w, (jint)h);
			(*env)->DeleteLocalRef(env, bytes);
		}
		failed(env);
	}
	if (size != NULL)
		(*env)->DeleteLocalRef(env, size);
	callMethod(env, small, "release", "()V");
	(*env)->DeleteLocalRef(env, small);
	return ok;
}

static void clearSteps(State *s)
{
	int i;
	for (i = 0; i < s->nsteps; i++) {
		free(s->steps[i].target);
		free(s->steps[i].frames);
	}
	s->nsteps = 0;
}

JNIEXPORT jlong JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeCreateObject(JNIEnv *env, jclass cls,
		jstring faceName, jstring eyeName, jstring mouthName, jint gifWidth, jstring gifPath, jstring thumbPath)
{
	State *s = calloc(1, sizeof(State));
	(void)cls; (void)faceName; (void)eyeName; (void)mouthName;
	if (s == NULL)
		return 0;
	pthread_mutex_init(&s->lock, NULL);
	s->gifWidth = gifWidth;
	s->gifPath = dupString(env, gifPath);
	s->thumbPath = dupString(env, thumbPath);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeCloseFile(JNIEnv *env, jclass cls, jlong thiz)
{
	(void)cls;
	pthread_mutex_lock(&S(thiz)->lock);
	closeGif(env, S(thiz));
	S(thiz)->count = 0;
	pthread_mutex_unlock(&S(thiz)->lock);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeDestroyObject(JNIEnv *env, jclass cls, jlong thiz)
{
	State *s = S(thiz);
	(void)cls;
	pthread_mutex_lock(&s->lock);
	closeGif(env, s);
	clearSteps(s);
	free(s->steps);
	free(s->gifPath);
	free(s->thumbPath);
	pthread_mutex_unlock(&s->lock);
	pthread_mutex_destroy(&s->lock);
	free(s);
}

static void setField(jlong thiz, int *field, int value)
{
	pthread_mutex_lock(&S(thiz)->lock);
	*field = value;
	pthread_mutex_unlock(&S(thiz)->lock);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeStart(JNIEnv *env, jclass cls, jlong thiz)
{
	(void)env; (void)cls;
	setField(thiz, &S(thiz)->recording, 1);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeStop(JNIEnv *env, jclass cls, jlong thiz)
{
	(void)env; (void)cls;
	setField(thiz, &S(thiz)->recording, 0);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeSetFaceSize(JNIEnv *env, jclass cls, jlong thiz, jint size)
{
	(void)env; (void)cls;
	setField(thiz, &S(thiz)->faceSize, size);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeSetOrientation(JNIEnv *env, jclass cls, jlong thiz, jint orien)
{
	(void)env; (void)cls;
	setField(thiz, &S(thiz)->orientation, orien);
}

/*
 * Shows the RGBA frame in the output Mat. While recording and below MAX_FRAMES, adds the frame to
 * the GIF (the first one also writes the thumbnail and opens the GIF). Returns the frames so far.
 */
JNIEXPORT jint JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeDetect(JNIEnv *env, jclass cls, jlong thiz,
		jlong imageGray, jlong imageRgba, jlong imageOutput, jlong extObj, jlong delayMs)
{
	State *s = S(thiz);
	jobject rgba, out;
	jint count;
	(void)cls; (void)imageGray; (void)extObj;
	pthread_mutex_lock(&s->lock);
	/* The wrappers borrow the caller's Mats; unwrapMat keeps their finalizers from deleting them. */
	rgba = imageRgba ? newMat(env, imageRgba) : NULL;
	out = imageOutput ? newMat(env, imageOutput) : NULL;
	if (rgba != NULL && out != NULL)
		callMethod(env, rgba, "copyTo", "(Lorg/opencv/core/Mat;)V", out);
	if (rgba != NULL && s->recording && s->count < MAX_FRAMES) {
		if (s->encoder == NULL) {
			saveThumb(env, s, rgba);
			openGif(env, s, (jint)delayMs);
		}
		if (s->encoder != NULL && addFrame(env, s, rgba))
			s->count++;
	}
	unwrapMat(env, rgba);
	unwrapMat(env, out);
	count = s->count;
	pthread_mutex_unlock(&s->lock);
	return count;
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeTemplateClear(JNIEnv *env, jclass cls, jlong thiz)
{
	(void)env; (void)cls;
	pthread_mutex_lock(&S(thiz)->lock);
	clearSteps(S(thiz));
	pthread_mutex_unlock(&S(thiz)->lock);
}

JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeTemplateAddStep(JNIEnv *env, jclass cls, jlong thiz,
		jstring target, jint x, jint y)
{
	State *s = S(thiz);
	Step *step;
	(void)cls;
	pthread_mutex_lock(&s->lock);
	if (grow((void **)&s->steps, s->nsteps, &s->capsteps, sizeof(Step))) {
		step = &s->steps[s->nsteps++];
		memset(step, 0, sizeof(Step));
		step->target = dupString(env, target);
		step->x = x;
		step->y = y;
	}
	pthread_mutex_unlock(&s->lock);
}

/* Adds a frame (a Mat address the caller keeps alive) to the last step. */
JNIEXPORT void JNICALL Java_com_norromex_show_sticker_DetectionBasedTracker_nativeTemplateAddFrame(JNIEnv *env, jclass cls, jlong thiz, jlong frame)
{
	State *s = S(thiz);
	Step *step;
	(void)env; (void)cls;
	pthread_mutex_lock(&s->lock);
	if (s->nsteps > 0) {
		step = &s->steps[s->nsteps - 1];
		if (grow((void **)&step->frames, step->nframes, &step->capframes, sizeof(jlong)))
			step->frames[step->nframes++] = frame;
	}
	pthread_mutex_unlock(&s->lock);
}
