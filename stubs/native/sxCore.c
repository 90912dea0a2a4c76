/*
 * Stand-in for the sxCore native library, which is not served: only the four natives that
 * SxCoreBLEUnityPlayerNativeActivity calls. It remembers which device indices were added and
 * loops each packet received for an added device back, once, as that device's next packet to send.
 */
#include <jni.h>
#include <stdlib.h>

#define MAX_DEVICES 256

struct packet
{
	struct packet *next;
	jsize length;
	jbyte data[];
};

static int added[MAX_DEVICES];
static struct packet *pending[MAX_DEVICES];

static int known(jint index)
{
	return index >= 0 && index < MAX_DEVICES && added[index];
}

JNIEXPORT void JNICALL Java_com_pelrorix_unity3ddriver_SxCoreBLEUnityPlayerNativeActivity_sxCoreBleAddDevice(
	JNIEnv *env, jobject self, jint index, jint type)
{
	if (index >= 0 && index < MAX_DEVICES)
		added[index] = 1;
}

JNIEXPORT void JNICALL Java_com_pelrorix_unity3ddriver_SxCoreBLEUnityPlayerNativeActivity_sxCoreBleRemoveDevice(
	JNIEnv *env, jobject self, jint index)
{
	if (!known(index))
		return;
	added[index] = 0;
	while (pending[index])
	{
		struct packet *p = pending[index];
		pending[index] = p->next;
		free(p);
	}
}

JNIEXPORT void JNICALL Java_com_pelrorix_unity3ddriver_SxCoreBLEUnityPlayerNativeActivity_sxCoreBleReceivePacket(
	JNIEnv *env, jobject self, jint index, jbyteArray rawPacket)
{
	if (!known(index))
		return;
	jsize length = (*env)->GetArrayLength(env, rawPacket);
	struct packet *p = malloc(sizeof(struct packet) + length);
	p->next = NULL;
	p->length = length;
	(*env)->GetByteArrayRegion(env, rawPacket, 0, length, p->data);
	struct packet **tail = &pending[index];
	while (*tail)
		tail = &(*tail)->next;
	*tail = p;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrorix_unity3ddriver_SxCoreBLEUnityPlayerNativeActivity_sxCoreBleGetPacketToSend(
	JNIEnv *env, jobject self, jint index)
{
	if (!known(index) || !pending[index])
		return NULL;
	struct packet *p = pending[index];
	pending[index] = p->next;
	jbyteArray result = (*env)->NewByteArray(env, p->length);
	(*env)->SetByteArrayRegion(env, result, 0, p->length, p->data);
	free(p);
	return result;
}
