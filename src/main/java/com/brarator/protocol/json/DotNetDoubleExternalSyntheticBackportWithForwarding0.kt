package com.brarator.protocol.json
