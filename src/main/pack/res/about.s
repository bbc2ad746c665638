showMessage 一个小小的角色扮演游戏,为手机而作。
