package com.jalnelin.app.data.repository
