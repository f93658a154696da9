/*
 * Codec stand-in: the native library behind h264.com.VView's and
 * com.melsatra.android.media.NetviewCodec's native methods, in place of the outside codec
 * libraries, which can't be had. The build copies it under every name VView loads.
 * H.264 Annex-B NAL units are decoded to RGB_565, AAC ADTS frames to 16-bit PCM, and 16-bit PCM
 * is encoded to AAC ADTS frames by Debian's libavcodec and libswscale; runFFMPEG runs Debian's
 * ffmpeg program.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

extern char **environ;

/* codec states: [0] for VView, [1] for NetviewCodec */
typedef struct {
	AVCodecContext *vdec, *adec, *aenc;
	AVCodecParserContext *parser;
	struct SwsContext *sws;
	int w, h;
	uint8_t *pend; /* PCM waiting for a whole encoder frame */
	int npend;
} State;
static State st[2];

static int h264_finish(State *s)
{
	avcodec_free_context(&s->vdec);
	av_parser_close(s->parser);
	s->parser = NULL;
	sws_freeContext(s->sws);
	s->sws = NULL;
	return 0;
}

static int h264_init(State *s, int w, int h)
{
	const AVCodec *c = avcodec_find_decoder(AV_CODEC_ID_H264);
	h264_finish(s);
	s->w = w;
	s->h = h;
	s->parser = av_parser_init(AV_CODEC_ID_H264);
	s->vdec = avcodec_alloc_context3(c);
	return avcodec_open2(s->vdec, c, NULL);
}

/* Feeds one NAL unit; the parser joins units into access units. Returns the count of pictures
 * that came out, the last of them written to out as RGB_565 at the init size. */
static int h264_nal(JNIEnv *env, State *s, jbyteArray nal, int len, jbyteArray out)
{
	uint8_t *buf = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE), *p = buf;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	int got = 0, fits = (*env)->GetArrayLength(env, out) >= s->w * s->h * 2;

	if (!s->vdec)
		len = 0;
	(*env)->GetByteArrayRegion(env, nal, 0, len, (jbyte *)buf);
	while (len > 0) {
		int n = av_parser_parse2(s->parser, s->vdec, &pkt->data, &pkt->size, p, len,
					 AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		p += n;
		len -= n;
		if (pkt->size > 0 && avcodec_send_packet(s->vdec, pkt) == 0)
			while (avcodec_receive_frame(s->vdec, f) == 0 && ++got && fits) {
				uint8_t *dst[1];
				int stride[1] = { s->w * 2 };
				s->sws = sws_getCachedContext(s->sws, f->width, f->height, f->format,
							      s->w, s->h, AV_PIX_FMT_RGB565, SWS_BILINEAR,
							      NULL, NULL, NULL);
				dst[0] = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
				sws_scale(s->sws, (const uint8_t *const *)f->data, f->linesize, 0,
					  f->height, dst, stride);
				(*env)->ReleasePrimitiveArrayCritical(env, out, dst[0], 0);
			}
	}
	av_frame_free(&f);
	av_packet_free(&pkt);
	av_free(buf);
	return got;
}

static int aac_dec_finish(State *s)
{
	avcodec_free_context(&s->adec);
	return 0;
}

static int aac_dec_init(State *s)
{
	const AVCodec *c = avcodec_find_decoder(AV_CODEC_ID_AAC);
	aac_dec_finish(s);
	s->adec = avcodec_alloc_context3(c);
	return avcodec_open2(s->adec, c, NULL);
}

/* Decodes one ADTS frame into res (samplerate, channel, data = interleaved 16-bit PCM).
 * Returns the PCM byte count, or a negative error. */
static int aac_dec_frame(JNIEnv *env, State *s, jbyteArray in, jobject res)
{
	int n = (*env)->GetArrayLength(env, in), bytes = 0, rate = 0, ch = 0, ret = -1;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	int16_t *pcm = NULL;
	jclass k = (*env)->GetObjectClass(env, res);
	jbyteArray data;

	av_new_packet(pkt, n);
	(*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)pkt->data);
	if (s->adec && (ret = avcodec_send_packet(s->adec, pkt)) == 0)
		while (avcodec_receive_frame(s->adec, f) == 0) {
			int i, c, m = f->nb_samples;
			rate = f->sample_rate;
			ch = f->ch_layout.nb_channels;
			pcm = realloc(pcm, bytes + m * ch * 2);
			for (i = 0; i < m; i++)
				for (c = 0; c < ch; c++) {
					float v = ((float *)f->extended_data[c])[i] * 32768;
					pcm[bytes / 2 + i * ch + c] = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
				}
			bytes += m * ch * 2;
		}
	data = (*env)->NewByteArray(env, bytes);
	(*env)->SetByteArrayRegion(env, data, 0, bytes, (jbyte *)pcm);
	(*env)->SetIntField(env, res, (*env)->GetFieldID(env, k, "samplerate", "I"), rate);
	(*env)->SetIntField(env, res, (*env)->GetFieldID(env, k, "channel", "I"), ch);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, k, "data", "[B"), data);
	free(pcm);
	av_frame_free(&f);
	av_packet_free(&pkt);
	return ret < 0 ? ret : bytes;
}

static int aac_enc_finish(State *s)
{
	avcodec_free_context(&s->aenc);
	s->npend = 0;
	return 0;
}

static int aac_enc_init(State *s, int rate, int channels)
{
	const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_AAC);
	int ret;
	aac_enc_finish(s);
	s->aenc = avcodec_alloc_context3(c);
	s->aenc->sample_rate = rate;
	s->aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
	av_channel_layout_default(&s->aenc->ch_layout, channels);
	if ((ret = avcodec_open2(s->aenc, c, NULL)) < 0)
		avcodec_free_context(&s->aenc);
	return ret;
}

/* Takes interleaved 16-bit PCM; returns the ADTS frames the encoder gave out (maybe none). */
static jbyteArray aac_enc_frame(JNIEnv *env, State *s, jbyteArray pcm)
{
	static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				     16000, 12000, 11025, 8000, 7350 };
	AVCodecContext *e = s->aenc;
	int n = (*env)->GetArrayLength(env, pcm), olen = 0, off = 0, r = 0, ch, fb;
	uint8_t *out = NULL;
	AVFrame *f = av_frame_alloc();
	AVPacket *pkt = av_packet_alloc();
	jbyteArray ret;

	if (e) {
		ch = e->ch_layout.nb_channels;
		fb = e->frame_size * ch * 2;
		while (r < 12 && rates[r] != e->sample_rate)
			r++;
		s->pend = realloc(s->pend, s->npend + n);
		(*env)->GetByteArrayRegion(env, pcm, 0, n, (jbyte *)s->pend + s->npend);
		s->npend += n;
		for (; s->npend - off >= fb; off += fb) {
			int16_t *in = (int16_t *)(s->pend + off);
			int i, c;
			f->nb_samples = e->frame_size;
			f->format = e->sample_fmt;
			f->sample_rate = e->sample_rate;
			av_channel_layout_copy(&f->ch_layout, &e->ch_layout);
			av_frame_get_buffer(f, 0);
			for (i = 0; i < e->frame_size; i++)
				for (c = 0; c < ch; c++)
					((float *)f->data[c])[i] = in[i * ch + c] / 32768.0f;
			if (avcodec_send_frame(e, f) == 0)
				while (avcodec_receive_packet(e, pkt) == 0) {
					int len = pkt->size + 7;
					uint8_t *h = (out = realloc(out, olen + len)) + olen;
					h[0] = 0xFF; /* ADTS header: MPEG-4 AAC LC, no CRC */
					h[1] = 0xF1;
					h[2] = 1 << 6 | r << 2 | ch >> 2;
					h[3] = (ch & 3) << 6 | len >> 11;
					h[4] = len >> 3;
					h[5] = (len & 7) << 5 | 0x1F;
					h[6] = 0xFC;
					memcpy(h + 7, pkt->data, pkt->size);
					olen += len;
					av_packet_unref(pkt);
				}
			av_frame_unref(f);
		}
		memmove(s->pend, s->pend + off, s->npend -= off);
	}
	ret = (*env)->NewByteArray(env, olen);
	(*env)->SetByteArrayRegion(env, ret, 0, olen, (jbyte *)out);
	free(out);
	av_frame_free(&f);
	av_packet_free(&pkt);
	return ret;
}

/* Runs Debian's ffmpeg with the given arguments (argv[0] first) and waits for it. The old
 * options get today's form: -absf X becomes -bsf:a X, -sameq is dropped. */
static void run_ffmpeg(JNIEnv *env, jobjectArray cmd)
{
	int n = (*env)->GetArrayLength(env, cmd), i, k = 0;
	char **argv = calloc(n + 1, sizeof(char *));
	posix_spawn_file_actions_t fa;
	pid_t pid;

	for (i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, cmd, i);
		const char *a = (*env)->GetStringUTFChars(env, js, NULL);
		if (strcmp(a, "-sameq"))
			argv[k++] = strdup(strcmp(a, "-absf") ? a : "-bsf:a");
		(*env)->ReleaseStringUTFChars(env, js, a);
		(*env)->DeleteLocalRef(env, js);
	}
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0); /* no prompts */
	if (posix_spawnp(&pid, "ffmpeg", &fa, NULL, argv, environ) == 0)
		while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
			;
	posix_spawn_file_actions_destroy(&fa);
	while (k > 0)
		free(argv[--k]);
	free(argv);
}

#define V(name) JNICALL Java_h264_com_VView_##name
#define N(name) JNICALL Java_com_melsatra_android_media_NetviewCodec_##name

JNIEXPORT jint V(iInitDecoder)(JNIEnv *env, jobject o, jint w, jint h) { return h264_init(&st[0], w, h); }
JNIEXPORT jint V(iDecoderNal)(JNIEnv *env, jobject o, jbyteArray nal, jint len, jbyteArray out) { return h264_nal(env, &st[0], nal, len, out); }
JNIEXPORT jint V(iUninitDecoder)(JNIEnv *env, jobject o) { return h264_finish(&st[0]); }
JNIEXPORT void V(decodeInit)(JNIEnv *env, jobject o) { aac_dec_init(&st[0]); }
JNIEXPORT jint V(decodeOneFrame)(JNIEnv *env, jobject o, jbyteArray in, jobject res) { return aac_dec_frame(env, &st[0], in, res); }
JNIEXPORT void V(decodeFinish)(JNIEnv *env, jobject o) { aac_dec_finish(&st[0]); }
JNIEXPORT void V(encodeInit)(JNIEnv *env, jobject o) { aac_enc_init(&st[0], 32000, 1); }
JNIEXPORT jbyteArray V(encodeOneFrame)(JNIEnv *env, jobject o, jbyteArray pcm) { return aac_enc_frame(env, &st[0], pcm); }
JNIEXPORT void V(encodeFinish)(JNIEnv *env, jobject o) { aac_enc_finish(&st[0]); }
JNIEXPORT void V(runFFMPEG)(JNIEnv *env, jobject o, jobjectArray cmd) { run_ffmpeg(env, cmd); }

JNIEXPORT jint V(CPUdecision)(JNIEnv *env, jobject o)
{
#ifdef __ARM_NEON
	return 1;
#else
	return 0;
#endif
}

JNIEXPORT jint N(h264DecInit)(JNIEnv *env, jobject o, jint w, jint h) { return h264_init(&st[1], w, h); }
JNIEXPORT jint N(h264DecOneFrame)(JNIEnv *env, jobject o, jbyteArray nal, jint len, jbyteArray out) { return h264_nal(env, &st[1], nal, len, out); }
JNIEXPORT jint N(h264DecFinish)(JNIEnv *env, jobject o) { return h264_finish(&st[1]); }
JNIEXPORT jint N(aacDecInit)(JNIEnv *env, jobject o) { return aac_dec_init(&st[1]); }
JNIEXPORT jint N(aacDecOneFrame)(JNIEnv *env, jobject o, jbyteArray in, jobject res) { return aac_dec_frame(env, &st[1], in, res); }
JNIEXPORT jint N(aacDecFinish)(JNIEnv *env, jobject o) { return aac_dec_finish(&st[1]); }
JNIEXPORT jint N(aacEncInit)(JNIEnv *env, jobject o, jint rate, jint ch) { return aac_enc_init(&st[1], rate, ch); }
JNIEXPORT jbyteArray N(aacEncOneFrame)(JNIEnv *env, jobject o, jbyteArray pcm) { return aac_enc_frame(env, &st[1], pcm); }
JNIEXPORT jint N(aacEncFinish)(JNIEnv *env, jobject o) { return aac_enc_finish(&st[1]); }
JNIEXPORT void N(runFFMPEG)(JNIEnv *env, jobject o, jobjectArray cmd) { run_ffmpeg(env, cmd); }
