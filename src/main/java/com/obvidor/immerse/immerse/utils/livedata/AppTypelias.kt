package com.obvidor.immerse.immerse.utils.livedata
