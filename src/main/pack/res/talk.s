setActorSprite 3 sage.png 1
showDialog 贤者 年轻人,你来得正好。|山那边的村子需要一封信,|路上有山贼出没,一路上要多加小心,|带好伤药,遇到危险就先逃走。
showChoice 愿意|不愿意 answer
if answer=0
set mood 5
showMessage 好,这封信就交给你了。
else
set mood 1
showMessage 那也罢,先收下这些东西。
endif
add mood 1
showImage letter.png 40 60
fadeOut
playSound chime.wav
delayFrames 10
fadeIn
jump gift.s
