/* Native side of PDFWrapper: writes JPEG files into a PDF, one page each. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Return codes of nativeJpegToPdf */
#define PW_OK        0
#define PW_BAD_INPUT 1 /* input string empty or malformed */
#define PW_NO_READ   2 /* an input file can't be read */
#define PW_NOT_JPEG  3 /* an input has no SOI marker or no usable SOF marker */
#define PW_NO_WRITE  4 /* the output can't be written */

/* Portrait paper sizes in points: A4, Letter, Legal */
static const int paper[3][2] = { { 595, 842 }, { 612, 792 }, { 612, 1008 } };

typedef struct { char *path; int rot; long off[3]; } Page;
typedef struct { unsigned char *b; long len; int w, h, comps, adobe; } Jpeg;

/* Read a whole JPEG file; take its size and components from the SOFn marker */
static int load_jpeg(const char *path, Jpeg *j)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b;
	long i = 2;
	int m, ok;

	if (!f)
		return PW_NO_READ;
	ok = !fseek(f, 0, SEEK_END) && (j->len = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)
		&& (j->b = malloc(j->len + 1)) && fread(j->b, 1, j->len, f) == (size_t)j->len;
	fclose(f);
	if (!ok)
		return PW_NO_READ;
	if (j->len < 4 || (b = j->b)[0] != 0xFF || b[1] != 0xD8)
		return PW_NOT_JPEG;
	while (i + 9 < j->len && b[i] == 0xFF && (m = b[i + 1]) != 0xDA) {
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
			j->h = b[i + 5] << 8 | b[i + 6];
			j->w = b[i + 7] << 8 | b[i + 8];
			j->comps = b[i + 9];
			return j->w && j->h && (j->comps == 1 || j->comps == 3 || j->comps == 4) ? PW_OK : PW_NOT_JPEG;
		}
		j->adobe |= m == 0xEE && !memcmp(b + i + 4, "Adobe", 5);
		i += m == 0xFF ? 1 : m == 0x01 || (m >= 0xD0 && m <= 0xD8) ? 2 : 2 + (b[i + 2] << 8 | b[i + 3]);
	}
	return PW_NOT_JPEG;
}

/* Note where object k starts and open it */
static void begin(FILE *f, long *off, int k)
{
	*off = ftell(f);
	fprintf(f, "%d 0 obj\n", k);
}

JNIEXPORT jint JNICALL Java_com_melvitor_documentscanner_PDFWrapper_nativeJpegToPdf(JNIEnv *env,
	jclass cls, jstring inputImages, jstring pdfFile, jint pageSize, jint quality)
{
	const char *in, *out = NULL;
	char *s, *p, *q, cs[80];
	int n = 1, i, k, pw, ph, w, h, x, y, rc = PW_OK;
	long root[2], xref;
	Page *pg = NULL;
	FILE *f = NULL;

	(void)cls;
	(void)quality; /* the JPEG is embedded unchanged, so quality goes unused */
	if (!inputImages || !(in = (*env)->GetStringUTFChars(env, inputImages, NULL)))
		return PW_BAD_INPUT;
	if ((s = malloc(strlen(in) + 1)))
		strcpy(s, in);
	(*env)->ReleaseStringUTFChars(env, inputImages, in);

	/* Split "path:rotation:path:rotation..." in place */
	for (p = s; p && *p; p++)
		n += *p == ':';
	if (!s || n % 2 || !(pg = calloc(n /= 2, sizeof(Page))))
		rc = PW_BAD_INPUT;
	for (i = 0, p = s; !rc && i < n; i++, p++) {
		*(q = strchr(p, ':')) = '\0';
		pg[i].path = p;
		pg[i].rot = (int)strtol(++q, &p, 10);
		if (!*pg[i].path || p == q || *p != (i + 1 < n ? ':' : '\0') || pg[i].rot % 90)
			rc = PW_BAD_INPUT;
	}

	k = (pageSize & 15) < 3 ? pageSize & 15 : 0;
	pw = paper[k][(pageSize & 16) != 0];
	ph = paper[k][(pageSize & 16) == 0];
	if (!rc && (!pdfFile || !(out = (*env)->GetStringUTFChars(env, pdfFile, NULL)) || !(f = fopen(out, "wb"))))
		rc = PW_NO_WRITE;
	if (!rc) {
		fputs("%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", f);
		begin(f, &root[0], 1);
		fputs("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", f);
		begin(f, &root[1], 2);
		fprintf(f, "<< /Type /Pages /Count %d /Kids [", n);
		for (i = 0; i < n; i++)
			fprintf(f, " %d 0 R", 3 + 3 * i);
		fputs(" ] >>\nendobj\n", f);
	}
	for (i = 0; !rc && i < n; i++) {
		Jpeg j = { NULL, 0, 0, 0, 0, 0 };

		if (!(rc = load_jpeg(pg[i].path, &j))) {
			/* Fit the image in the page keeping its aspect ratio, centred; in 1/100 pt */
			w = pw * 100;
			h = ph * 100;
			if ((long long)j.w * ph < (long long)j.h * pw)
				w = (int)((long long)h * j.w / j.h);
			else
				h = (int)((long long)w * j.h / j.w);
			x = (pw * 100 - w) / 2;
			y = (ph * 100 - h) / 2;
			snprintf(cs, sizeof cs, "q %d.%02d 0 0 %d.%02d %d.%02d %d.%02d cm /Im0 Do Q",
				w / 100, w % 100, h / 100, h % 100, x / 100, x % 100, y / 100, y % 100);
			k = 3 + 3 * i;
			begin(f, &pg[i].off[0], k);
			fprintf(f, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Rotate %d\n"
				"/Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
				pw, ph, pg[i].rot, k + 2, k + 1);
			begin(f, &pg[i].off[1], k + 1);
			fprintf(f, "<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", (int)strlen(cs), cs);
			begin(f, &pg[i].off[2], k + 2);
			/* Adobe CMYK JPEGs hold inverted values */
			fprintf(f, "<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /Device%s%s\n"
				"/BitsPerComponent 8 /Filter /DCTDecode /Length %ld >>\nstream\n", j.w, j.h,
				j.comps == 1 ? "Gray" : j.comps == 3 ? "RGB" : "CMYK",
				j.comps == 4 && j.adobe ? " /Decode [1 0 1 0 1 0 1 0]" : "", j.len);
			fwrite(j.b, 1, j.len, f);
			fputs("\nendstream\nendobj\n", f);
		}
		free(j.b);
	}
	if (!rc) {
		xref = ftell(f);
		fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", 3 * n + 3);
		for (i = -2; i < 3 * n; i++)
			fprintf(f, "%010ld 00000 n \n", i < 0 ? root[i + 2] : pg[i / 3].off[i % 3]);
		fprintf(f, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", 3 * n + 3, xref);
		rc = ferror(f) ? PW_NO_WRITE : PW_OK;
	}
	if (f && fclose(f) && !rc)
		rc = PW_NO_WRITE;
	if (f && rc)
		remove(out);
	if (out)
		(*env)->ReleaseStringUTFChars(env, pdfFile, out);
	free(pg);
	free(s);
	return rc;
}
