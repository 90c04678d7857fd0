/*
 * makevideo-lib: the natives of com.example.human.makevideo.MakeVideo. writeAVIHeader writes the
 * RIFF/AVI header of one MJPEG video stream; MakeVideo then appends the '00dc' chunks and the
 * 'idx1' index, and writeLength fills in the sizes, frame counts and the frame size.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* RIFF(12) LIST hdrl(12) avih(8+56) LIST strl(12) strh(8+56) strf(8+40) LIST movi(12) */
#define HEADER_SIZE 224
#define RIFF_SIZE 4
#define AVIH 32        /* avih data */
#define STRH 108       /* strh data */
#define STRF 172       /* strf data, a BITMAPINFOHEADER */
#define MOVI_SIZE 216
#define MOVI 220       /* the 'movi' fourcc: idx1 offsets count from here */

static void put32(unsigned char *p, unsigned int v)
{
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void put16(unsigned char *p, unsigned int v)
{
    p[0] = v; p[1] = v >> 8;
}

static unsigned int get32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
}

static void fourcc(unsigned char *p, const char *s)
{
    memcpy(p, s, 4);
}

/* width and height from the SOF marker of the JPEG at pos; left as they are when none */
static void frame_size(FILE *f, long pos, int *width, int *height)
{
    unsigned char m[9];
    if (fseek(f, pos, SEEK_SET) != 0 || fread(m, 1, 2, f) != 2 || m[0] != 0xFF || m[1] != 0xD8)
        return;
    while (fread(m, 1, 4, f) == 4 && m[0] == 0xFF && m[1] != 0xDA) {
        if (m[1] >= 0xC0 && m[1] <= 0xCF && m[1] != 0xC4 && m[1] != 0xC8 && m[1] != 0xCC) {
            /* length, precision, height, width */
            if (fread(m + 4, 1, 5, f) == 5) {
                *height = m[5] << 8 | m[6];
                *width = m[7] << 8 | m[8];
            }
            return;
        }
        fseek(f, (m[2] << 8 | m[3]) - 2, SEEK_CUR);
    }
}

JNIEXPORT jstring JNICALL
Java_com_example_human_makevideo_MakeVideo_writeAVIHeader(JNIEnv *env, jobject obj,
        jstring fullName, jint fps)
{
    unsigned char h[HEADER_SIZE] = {0};
    const char *path;
    jstring result = NULL;
    FILE *f;
    int ok;

    if (fps <= 0)
        return NULL;
    fourcc(h, "RIFF");
    fourcc(h + 8, "AVI ");
    fourcc(h + 12, "LIST");
    put32(h + 16, 192);
    fourcc(h + 20, "hdrl");
    fourcc(h + 24, "avih");
    put32(h + 28, 56);
    put32(h + AVIH, 1000000 / fps);        /* dwMicroSecPerFrame */
    put32(h + AVIH + 12, 0x10);            /* dwFlags: AVIF_HASINDEX */
    put32(h + AVIH + 24, 1);               /* dwStreams */
    fourcc(h + 88, "LIST");
    put32(h + 92, 116);
    fourcc(h + 96, "strl");
    fourcc(h + 100, "strh");
    put32(h + 104, 56);
    fourcc(h + STRH, "vids");
    fourcc(h + STRH + 4, "MJPG");
    put32(h + STRH + 20, 1);               /* dwScale */
    put32(h + STRH + 24, fps);             /* dwRate */
    put32(h + STRH + 40, 0xFFFFFFFF);      /* dwQuality: default */
    fourcc(h + 164, "strf");
    put32(h + 168, 40);
    put32(h + STRF, 40);                   /* biSize */
    put16(h + STRF + 12, 1);               /* biPlanes */
    put16(h + STRF + 14, 24);              /* biBitCount */
    fourcc(h + STRF + 16, "MJPG");         /* biCompression */
    fourcc(h + 212, "LIST");
    put32(h + MOVI_SIZE, 4);
    fourcc(h + MOVI, "movi");

    path = (*env)->GetStringUTFChars(env, fullName, NULL);
    if (path == NULL)
        return NULL;
    /* MakeVideo's stream is already open in append mode: its chunks follow this header */
    f = fopen(path, "wb");
    if (f != NULL) {
        ok = fwrite(h, 1, HEADER_SIZE, f) == HEADER_SIZE;
        if (fclose(f) == 0 && ok)
            result = (*env)->NewStringUTF(env, path);
    }
    (*env)->ReleaseStringUTFChars(env, fullName, path);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_example_human_makevideo_MakeVideo_writeLength(JNIEnv *env, jobject obj,
        jstring fileName, jint total, jint size)
{
    unsigned char h[HEADER_SIZE];
    const char *path;
    int width = 0, height = 0, ok;
    long length;
    FILE *f;

    path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL)
        return -1;
    f = fopen(path, "r+b");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (f == NULL)
        return -1;
    if (fread(h, 1, HEADER_SIZE, f) != HEADER_SIZE || memcmp(h, "RIFF", 4) != 0
            || memcmp(h + 8, "AVI ", 4) != 0 || fseek(f, 0, SEEK_END) != 0) {
        fclose(f);
        return -1;
    }
    length = ftell(f);
    if (total > 0)
        frame_size(f, MOVI + 12, &width, &height); /* after '00dc' and its size */

    put32(h + RIFF_SIZE, length - 8);
    put32(h + AVIH + 4, total > 0 ? size / total * get32(h + STRH + 24) : 0); /* dwMaxBytesPerSec */
    put32(h + AVIH + 16, total);           /* dwTotalFrames */
    put32(h + AVIH + 32, width);
    put32(h + AVIH + 36, height);
    put32(h + STRH + 32, total);           /* dwLength */
    put16(h + STRH + 52, width);           /* rcFrame right, bottom */
    put16(h + STRH + 54, height);
    put32(h + STRF + 4, width);
    put32(h + STRF + 8, height);
    put32(h + STRF + 20, width * height * 3); /* biSizeImage */
    put32(h + MOVI_SIZE, 4 + total * 8 + size); /* 'movi' and the chunks */

    ok = fseek(f, 0, SEEK_SET) == 0 && fwrite(h, 1, HEADER_SIZE, f) == HEADER_SIZE;
    ok = (fclose(f) == 0) && ok;
    return ok ? 0 : -1;
}
