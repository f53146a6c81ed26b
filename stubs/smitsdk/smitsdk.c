/*
 * Stand-in for the SMIT SDK's native library libsmitsdk (not to be had here), behind
 * smit.app.lib.LibSmitApp; the build compiles it into target/native/libsmitsdk.so.
 *
 * Each method hands back a frame [4-byte code][4-byte type][payload], both numbers big-endian
 * (LibSmitApp.parseFrame). Type 4096 (Smit.MSG_TYPE_MPOS) sends the payload to the reader, 4097
 * (Smit.MSG_TYPE_SERVER) to the server, any other type is a message whose payload (JSON) goes to the
 * listeners. The code is the message's code.
 *
 * On both links a message travels in the frame that unnamed.FrameParser reads:
 * 02 00 Lhi Llo [2-byte message type][data] XOR 40, the XOR over the bytes from Lhi to the data's end.
 * init takes {"work_mode":N,"encrypt_type":{"type":N,"key":"HEX"}}: with type 0 the data goes as it
 * is; with a key given (types 1 and 2) the data goes XOR the key's bytes, in turn; an empty key leaves
 * it as it is. The library keeps one such setting, the last init's.
 * A PIN typed on the phone (0x4006 with {"pin":"DIGITS"}, velsalix.VelsaLix) is not sent: the answer
 * is at once {"status":"00","pin_data":HEX}, the PIN's ISO 9564 format 2 block under that key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_MPOS 4096
#define TYPE_SERVER 4097

static unsigned char key[256];
static int key_len;

static void cipher(unsigned char *data, int len)
{
	for (int i = 0; key_len > 0 && i < len; i++)
		data[i] ^= key[i % key_len];
}

static void put_int(unsigned char *out, int value)
{
	out[0] = value >> 24;
	out[1] = value >> 16;
	out[2] = value >> 8;
	out[3] = value;
}

static int hex_digit(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* the number after "name": in the JSON text, or -1 */
static int json_int(const char *json, const char *name)
{
	const char *at = strstr(json, name);
	return at ? atoi(at + strlen(name)) : -1;
}

static jbyteArray result(JNIEnv *env, int code, int type, const unsigned char *payload, int len)
{
	jbyteArray out = (*env)->NewByteArray(env, 8 + len);
	unsigned char head[8];
	put_int(head, code);
	put_int(head + 4, type);
	(*env)->SetByteArrayRegion(env, out, 0, 8, (const jbyte *) head);
	(*env)->SetByteArrayRegion(env, out, 8, len, (const jbyte *) payload);
	return out;
}

JNIEXPORT jboolean JNICALL Java_smit_app_lib_LibSmitApp_init(JNIEnv *env, jobject self, jstring msg)
{
	const char *json = (*env)->GetStringUTFChars(env, msg, NULL);
	int type = json_int(json, "\"type\":");
	const char *hex = strstr(json, "\"key\":\"");
	jboolean ok = json_int(json, "\"work_mode\":") >= 0 && type >= 0 && hex != NULL;
	key_len = 0;
	if (ok && type != 0)
	{
		hex += 7;
		while (hex[0] != '"' && key_len < (int) sizeof(key))
		{
			int high = hex_digit(hex[0]), low = high < 0 ? -1 : hex_digit(hex[1]);
			if (low < 0)
			{
				key_len = 0;
				ok = JNI_FALSE;
				break;
			}
			key[key_len++] = high << 4 | low;
			hex += 2;
		}
	}
	(*env)->ReleaseStringUTFChars(env, msg, json);
	return ok;
}

static jbyteArray pin_block(JNIEnv *env, int code, const char *pin)
{
	unsigned char block[8];
	char json[64];
	int len = strcspn(pin, "\"");
	memset(block, 0xFF, sizeof(block));
	block[0] = 0x20 | (len & 0x0F);
	for (int i = 0; i < len && i < 14; i++)
		block[1 + i / 2] &= (pin[i] - '0') << (i % 2 ? 0 : 4) | (i % 2 ? 0xF0 : 0x0F);
	cipher(block, sizeof(block));
	int n = sprintf(json, "{\"status\":\"00\",\"pin_data\":\"");
	for (int i = 0; i < 8; i++)
		n += sprintf(json + n, "%02X", block[i]);
	n += sprintf(json + n, "\"}");
	return result(env, code, code, (unsigned char *) json, n);
}

/* A request: to the server for the server messages (0x3000-0x3FFF), else to the reader. */
JNIEXPORT jbyteArray JNICALL Java_smit_app_lib_LibSmitApp_request(JNIEnv *env, jobject self, jint code, jbyteArray data)
{
	int len = data ? (*env)->GetArrayLength(env, data) : 0;
	if (code == 0x4006 && len > 0)
	{
		char *text = calloc(len + 1, 1);
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) text);
		const char *pin = strstr(text, "\"pin\":\"");
		jbyteArray out = pin ? pin_block(env, code, pin + 7) : NULL;
		free(text);
		if (out)
			return out;
	}
	int size = len + 2;
	unsigned char *frame = malloc(size + 6);
	frame[0] = 2;
	frame[1] = 0;
	frame[2] = size >> 8;
	frame[3] = size;
	frame[4] = code >> 8;
	frame[5] = code;
	if (len > 0)
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) frame + 6);
	cipher(frame + 6, len);
	unsigned char check = 0;
	for (int i = 2; i < size + 4; i++)
		check ^= frame[i];
	frame[size + 4] = check;
	frame[size + 5] = 0x40;
	jbyteArray out = result(env, code, (code & 0xF000) == 0x3000 ? TYPE_SERVER : TYPE_MPOS, frame, size + 6);
	free(frame);
	return out;
}

/* A frame from the reader or the server: its message for the listeners; null if it holds none. */
static jbyteArray response(JNIEnv *env, jbyteArray data)
{
	int len = data ? (*env)->GetArrayLength(env, data) : 0;
	if (len < 6)
		return NULL;
	unsigned char *frame = malloc(len);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) frame);
	int size = frame[2] << 8 | frame[3];
	jbyteArray out = NULL;
	if ((frame[0] == 2 || frame[0] == 3) && size >= 2 && size + 6 <= len)
	{
		int type = frame[4] << 8 | frame[5];
		cipher(frame + 6, size - 2);
		out = result(env, type, type, frame + 6, size - 2);
	}
	free(frame);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_smit_app_lib_LibSmitApp_responseServer(JNIEnv *env, jobject self, jbyteArray data)
{
	return response(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_smit_app_lib_LibSmitApp_responseMpos(JNIEnv *env, jobject self, jbyteArray data)
{
	return response(env, data);
}
