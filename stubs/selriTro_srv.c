/*
 * selriTro_srv.c - a plain stand-in for the selriTro engine library.
 * The real engine computes propeller designs; it is not part of this project.
 * This stand-in only answers NativeC_Interface's two native methods: it keeps
 * a directory, a project file, the project data, a log and a state, and for
 * each computing command writes an HTML page that lists the project's lines.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char dir[1024] = ".";
static char project[1100] = "untitled.prp";
static char *data;
static char logText[16384];
static int lastCommand;

static void addLog(const char *what, const char *detail)
{
   size_t used = strlen(logText);
   if (used + strlen(what) + strlen(detail) + 5 >= sizeof logText)
      used = logText[0] = 0;   /* full: start again */
   snprintf(logText + used, sizeof logText - used, "<%s %s>\n", what, detail);
}

static void setData(const char *text)
{
   free(data);
   data = text ? strdup(text) : NULL;
}

/* true when a line after the version line holds text */
static int hasProjectLines(void)
{
   const char *p = data ? strchr(data, '\n') : NULL;
   for (; p && *p; p++)
      if (!strchr("<>\r\n\t ", *p))
         return 1;
   return 0;
}

static int writePage(const char *suffix, const char *title)
{
   char path[1200];
   const char *p;
   FILE *page = NULL;
   size_t len = strlen(project);

   if (hasProjectLines() && len >= 4) {
      snprintf(path, sizeof path, "%.*s%s", (int)(len - 4), project, suffix);
      page = fopen(path, "w");
   }
   if (!page) {
      addLog(title, "FAILED: no project lines, or the page can't be written");
      return 0;
   }
   fprintf(page, "<html><body>\n<h1>%s</h1>\n<pre>\n", title);
   for (p = data; *p; p++) {
      if (*p == '&')
         fputs("&amp;", page);
      else if (*p != '<' && *p != '>')
         fputc(*p, page);
   }
   fputs("</pre>\n</body></html>\n", page);
   addLog(title, path);
   return fclose(page) == 0;
}

JNIEXPORT jint JNICALL Java_selriTro_NativeC_1Interface_putNativeString(JNIEnv *env, jclass cls, jstring text, jint maxlen)
{
   const char *all = (*env)->GetStringUTFChars(env, text, NULL);
   const char *arg;
   int ok = 1;

   if (!all)
      return -1;
   lastCommand = strlen(all) >= 2 ? (all[0] - '0') * 10 + all[1] - '0' : -1;
   arg = all + (lastCommand < 0 ? 0 : 2);
   switch (lastCommand) {
   case 68:
      snprintf(dir, sizeof dir, "%s", arg);
      addLog("SETUP_DLL: directory", dir);
      /* fall through */
   case 57:
   case 50:
      snprintf(project, sizeof project, "%s/untitled.prp", dir);
      setData(NULL);
      addLog(lastCommand == 50 ? "TERMINATE: project" : "CLOSE_PROJECT: project", project);
      break;
   case 51:
      snprintf(project, sizeof project, "%s", arg);
      addLog("SET_PROJECT:", project);
      break;
   case 52:
   case 58:
   case 60:
      setData(arg);
      addLog(lastCommand == 52 ? "SETUP_PROJECT: data of" : "SAVE: data of", project);
      break;
   case 53: ok = writePage(".des.html", "GENERATE_DESIGN"); break;
   case 54: ok = writePage(".map.html", "CONST_RPM_MAP"); break;
   case 55: ok = writePage(".map.html", "CONST_VELOCITY_MAP"); break;
   case 56: ok = writePage(".per.html", "COMP_PERFORMANCE"); break;
   case 59:
      addLog("ABOUT:", "selriTro_srv, a stand-in for the engine library");
      break;
   case 63:
      logText[0] = 0;
      break;
   default:
      ok = 0;
   }
   (*env)->ReleaseStringUTFChars(env, text, all);
   return ok ? lastCommand : -1;
}

JNIEXPORT jstring JNICALL Java_selriTro_NativeC_1Interface_getNativeString(JNIEnv *env, jclass cls, jstring cmd, jint maxLength)
{
   static char out[20000];
   const char *code = (*env)->GetStringUTFChars(env, cmd, NULL);
   int request = code ? atoi(code) : -1;
   size_t len;

   if (code)
      (*env)->ReleaseStringUTFChars(env, cmd, code);
   if (request == 61)
      snprintf(out, sizeof out, "%s", logText);
   else if (request == 80)
      snprintf(out, sizeof out, "%s%s", data ? data : "", data ? "\n" : "");
   else if (request == 81)
      snprintf(out, sizeof out, "<directory %s>\n<project %s>\n<last command %d>\n", dir, project, lastCommand);
   else
      return NULL;
   len = strlen(out);
   if (maxLength > 0 && len >= (size_t)maxLength) {
      len = maxLength - 1;
      while (len > 0 && (out[len] & 0xC0) == 0x80)   /* keep whole UTF-8 characters */
         len--;
      out[len] = 0;
   }
   return (*env)->NewStringUTF(env, out);
}
