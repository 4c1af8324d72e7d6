package com.newland.nlsprint
