package com.apptimize;

// A message handed to an EventCallback.
class CallbackMessage {
}
