showDialog 阿行 跟我来!
moveActor 2 1 2
walkPath 2 2,3 4,2 3,4
jumpPath 2 3,5 4,5 4,6
