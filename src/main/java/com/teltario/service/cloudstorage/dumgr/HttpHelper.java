package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

/** The transfer managers' name for HttpOperation. */
public class HttpHelper extends HttpOperation {
}
