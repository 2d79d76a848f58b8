package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

/** The managers' name for the services' raw HTTP calls: the same class as HttpOperation. */
public class HttpHelper extends HttpOperation {
}
